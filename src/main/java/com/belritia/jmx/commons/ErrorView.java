package com.belritia.jmx.commons;

import com.belritia.launchpad.Dispatchable;

import java.util.Map;
import java.util.Vector;

/**
 * <code>ErrorView</code> encapsulates the creation of an error view.
 *
 */
public class ErrorView implements Constants {

	// CONSTRUCTOR
	public ErrorView(Map mapOfKnownVariables) {
		this.strEntityName = (String)mapOfKnownVariables.get( "_MANAGED_ENTITY" );
		this.strSamplerName = (String)mapOfKnownVariables.get( "SAMPLERNAME" );
		this.strGroupName = (String)mapOfKnownVariables.get( "GROUPNAME" );
		this.strViewName = (String)mapOfKnownVariables.get( "VIEWNAME" );
		this.dispatcher = (Dispatchable)mapOfKnownVariables.get( "Dispatcher" );
		this.strErrorMessage = (String)mapOfKnownVariables.get( BAD_CONFIGURATION );

		//reset buffers
		strBuf1.delete( 0, strBuf1.length() );
		strBuf1.append( this.strEntityName ).append( "." );
		strBuf1.append( this.strSamplerName ).append( "." );
		strBuf2.delete( 0, strBuf2.length() );
		// strBuf1 holds "entity.sampler." here, so for entity E and sampler S the result is
		// "E.S.createView".
		strBuf2.append( strBuf1 ).append( "createView" );
		this.strCreateTableView = new String( strBuf2 );
		// The group and view name are appended after the createView name is taken, so only the
		// headline name includes them.
		strBuf1.append( this.strGroupName ).append( "-" );
		if ( this.strViewName != null && !this.strViewName.equals( "" ) ) {
			strBuf1.append( this.strViewName ).append( "." );
		}
		else {
			// A null or empty view name falls back to "ERROR", the same name publish uses when it
			// creates the view.
			strBuf1.append( "ERROR" ).append( "." );
		}
		strBuf2.delete( 0, strBuf2.length() );
		strBuf2.append( strBuf1 ).append( "updateHeadline" );
		this.strUpdateHeadline = new String( strBuf2 );

	}

	// PUBLIC METHODS
	/**
	 * Perform the publication of the error view.
	 */
	public void publish() {
		// Return immediately if invoked more than once.
		if ( this.bHasBeenPublishedNow ) {
			return;
		}

		// Create the "createView" array of arguments.
		this.vecArgs = new Vector();
		if ( this.strViewName != null && !this.strViewName.equals( "" ) ) { this.vecArgs.add( strViewName ); }
		else { this.vecArgs.add( "ERROR" ); }
		this.vecArgs.add( strGroupName );

		// Dispatch the "createView" call.
		this.dispatcher.dispatch( this.strCreateTableView, this.vecArgs );

		// Clear the array and place the arguments for the "updateHeadline"
		// array.
		this.vecArgs.clear();
		this.vecArgs.add( "samplingStatus" );
		this.vecArgs.add( this.strErrorMessage );

		// Dispatch the "updateHeadline" call.
		this.dispatcher.dispatch( this.strUpdateHeadline, this.vecArgs );

		// Set only after both dispatches succeed, so if a dispatch throws, a later call publishes
		// again.
		this.bHasBeenPublishedNow = true;
	}

	// PRIVATE VARIABLES
	private String		strEntityName, strSamplerName, strGroupName, strViewName,
						strErrorMessage;
	private Dispatchable		dispatcher;
	private String		strCreateTableView, strUpdateHeadline;
	/**
	 * Each instance has its own buffers, so instances built at the same time do not mix names.
	 */
	private final StringBuffer	strBuf1 = new StringBuffer(), strBuf2 = new StringBuffer();
	private boolean		bHasBeenPublishedNow;
	private Vector		vecArgs;
}
