/*
 * Uploads an image file through a multipart/form-data request body built by hand. getParams adds
 * the title and album id to the inherited parameters. callAPI adds the API key, writes each
 * parameter as a form part, streams the file as the "image" part, then reads the whole reply and
 * parses it as JSON. Any failure is returned as a JSON object with an internal status instead of
 * being thrown.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.TokenMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Método: photos uploadPhoto
 * 
 * <p>Sube una foto.</p>
 */
public final class UploadPhoto extends TokenMethod {
	
	
	private File file;
	private String title;
	private String albumId;
	
	
	public UploadPhoto(Method.OnMethodResponseListener listener, String token, File file, String title, String albumId) {
		super(listener, token, null);
		// All three values are required, and the site id is passed to TokenMethod as null.
		if (file == null || title == null || albumId == null)
			throw new IllegalArgumentException();
		this.file = file;
		this.albumId = albumId;
		this.title = title;
	}
	
	
	public File getFile() {
		return file;
	}
	
	
	public String getTitle() {
		return title;
	}


	public String getAlbumId() {
		return albumId;
	}


	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "uploadPhoto";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("title", title);
		params.put("album_id", albumId);
		return params;
	}
	
	
	@Override
	protected JSONObject callAPI() {
		URLConnection connection;
		PrintWriter writer = null;
		FileInputStream fis = null;
		OutputStream output = null;
		InputStream input = null;
		BufferedReader reader = null;
		byte[] fileBuffer = new byte[1024];
		JSONObject json = null;
		try {
			Map<String, String> params = getParams();
			// Throwing here lands in the catch below, so a null map yields an internal status with
			// the message "Invalid method params".
			if (params == null)
				throw new Exception("Invalid method params");
			params.put("api_key", API_KEY); // Añadir key a los parámetros
			final String CRLF = "\r\n";
			// Each part starts with "--" and this boundary, and the body ends with the boundary
			// followed by "--".
			String boundary = Long.toHexString(System.currentTimeMillis()); // Crear un boundary a partir de la hora actual
			URL url = new URL(getURLString());
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); // Indicar que se envia un formulario con ficheros a subir
			output = connection.getOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
			// Añadir parámetros al formulario
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Each parameter becomes its own part: a boundary line, a Content-Disposition line
				// naming the field, a blank line, then the value.
				writer.write("--" + boundary + CRLF);
				writer.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"").append(CRLF);
				writer.append(CRLF);
				writer.append(param.getValue()).append(CRLF).flush();
			}		
			// Añadir imagen a subir al formulario
			writer.write("--" + boundary + CRLF);
			// The part name, the filename upload.jpg and the type image/jpeg are fixed, whatever
			// the local file is called.
			writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"").append(CRLF);
			writer.append("Content-Type: image/jpeg").append(CRLF); // Tipo del fichero a subir
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			// This flush is required because the file bytes go straight to the raw output stream.
			// Without it, header text still buffered in the writer would land after those bytes.
			writer.append(CRLF).flush();
			// Leer fichero físico y agregarlo al cuerpo (body) de la petición
			fis = new FileInputStream(file);
			int readed;
			while ((readed = fis.read(fileBuffer)) != -1)
				output.write(fileBuffer, 0, readed);
			output.flush();
			// This CRLF ends the binary part before the closing boundary, which carries the
			// trailing "--".
			writer.append(CRLF).flush();
			// Fin del mensaje
			writer.append("--" + boundary + "--").append(CRLF).flush();
			// Leer respuesta
			input = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line;
			StringBuilder sb = new StringBuilder();
			// readLine drops line breaks, so a reply spread over several lines is joined into one
			// string before parsing.
			while ((line = reader.readLine()) != null)
				sb.append(line);
			json = new JSONObject(sb.toString());
		} catch (Exception ex) {
			// The localized message is preferred, then the plain one, then an empty string, so the
			// status message is never null.
			String msg = ex.getLocalizedMessage();
			if (msg == null)
				msg = ex.getMessage();
			if (msg == null)
				msg = "";
			JSONObject status = new JSONObject();
			json = new JSONObject();
			try {
				status.put("code", Integer.toString(ResponseParser.STATUS_CODE_INTERNAL));
				status.put("message", msg);
				json.put("status", status);
			} catch (JSONException ex2) {}
		} finally {
			// Closing the writer also closes the connection's output stream that it wraps.
			if (fis != null)
				try { fis.close(); } catch (IOException ignore) {}
			if (reader != null)
				try { reader.close(); } catch (IOException ignore) {}
			if (input != null)
				try { input.close(); } catch (IOException ignore) {}
			if (writer != null)
				writer.close();
		}
		return json;
	}
	
	
}
