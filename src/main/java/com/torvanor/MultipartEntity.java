/*
 * Collects a multipart/form-data body in a byte buffer as parts are added, each part opened by a
 * boundary line. writeTo sends that buffer and then the closing boundary. Because the whole body
 * is held in memory, its length is known in advance and the entity can be written more than once.
 */
package com.torvanor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

// A multipart/form-data body of text fields and files
public class MultipartEntity extends AbstractHttpEntity {

	/**
	 * Fixed for the life of the entity and sent in the Content-Type header, so every part line and
	 * the closing line must use this same value.
	 */
	private final String boundary = "----" + System.currentTimeMillis();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String name, String value) {
		writePart("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value);
		write("\r\n");
	}

	/**
	 * The stream is copied to its end in 4096-byte chunks and left open; on a read error the part
	 * keeps the bytes copied so far.
	 */
	public void addPart(String name, String fileName, InputStream in) {
		writePart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n");
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		write("\r\n");
	}

	private void writePart(String header) {
		write("--" + boundary + "\r\n" + header);
	}

	private void write(String text) {
		try {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] end() {
		return ("--" + boundary + "--\r\n").getBytes();
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return out.size() + end().length;
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeTo(body);
		return new ByteArrayInputStream(body.toByteArray());
	}

	// the parts, then the closing boundary
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		out.writeTo(outstream);
		outstream.write(end());
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
