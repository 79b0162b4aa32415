/*
 * Stand-in for FileBody of httpclientandroidlib, a repackaged Apache HttpClient.
 * It is Apache httpmime 4.5's own FileBody.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

	public FileBody(File file) {
		super(file);
	}
}
