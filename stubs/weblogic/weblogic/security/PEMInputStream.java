// Stand-in for the WebLogic client's weblogic.security.PEMInputStream: the bytes that a PEM file's
// base64 body decodes to.
package weblogic.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PEMInputStream extends ByteArrayInputStream {

	public PEMInputStream(InputStream in) throws IOException {
		super(decode(in));
	}

	private static byte[] decode(InputStream in) throws IOException {
		try (InputStream pem = in) {
			String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
			String body = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
			return Base64.getDecoder().decode(body);
		}
	}
}
