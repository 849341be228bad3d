/*
 * Every public call goes through post. It opens a new connection to the API with the action as the
 * last path segment, sends the login, the password and any extra fields as a form, and returns the
 * whole answer body. The instance keeps only the credentials, so calls need no set order and each
 * one is a separate request. getRoot and getItems then parse the answer as ids.
 */
package com.fg.mp3download.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of a 4shared account: each call posts a form with the account's login to the site and
 * reads its short plain-text answer. A refused call throws an IOException with the site's answer.
 */
public class ForSharedService {

	private static final String API = "http://www.4shared.com/api/";

	private String username;
	private String password;

	public ForSharedService(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void login() throws IOException {
		post("login", "");
	}

	public void signup() throws IOException {
		post("signup", "");
	}

	public AccountItem getRoot() throws IOException {
		// The trimmed answer must be a single number. Anything else throws NumberFormatException,
		// which is not an IOException.
		return new AccountItem(Long.parseLong(post("root", "").trim()));
	}

	public AccountItem[] getItems(long id) throws IOException {
		// Extra fields start with & because post appends them straight after the password field.
		String risposta = post("items", "&id=" + id).trim();
		// An empty answer means no items. Without this check, split would turn it into one empty
		// line and parseLong would throw.
		if (risposta.length() == 0)
			return new AccountItem[0];
		// There is one id per line, and each line is trimmed. For example, the answer "5\r\n7"
		// splits into "5\r" and "7", which give ids 5 and 7.
		String[] righe = risposta.split("\n");
		AccountItem[] items = new AccountItem[righe.length];
		for (int i = 0; i < righe.length; i++)
			items[i] = new AccountItem(Long.parseLong(righe[i].trim()));
		return items;
	}

	// the direct link of a 4shared file, for download and preview
	public String download(String fileUrl) throws IOException {
		// The file url is encoded so its own ? and & characters don't split the form.
		return post("download", "&url=" + URLEncoder.encode(fileUrl, "UTF-8")).trim();
	}

	private String post(String azione, String parametri) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(API + azione).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String form = "login=" + URLEncoder.encode(username, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8") + parametri;
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		int codice = conn.getResponseCode();
		// Codes of 400 and above carry their body on the error stream, which is read so the thrown
		// message can include the site's answer. The loop treats a null stream as an empty body.
		InputStream in = codice < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream risposta = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int letti;
		while (in != null && (letti = in.read(buffer)) > 0)
			risposta.write(buffer, 0, letti);
		conn.disconnect();
		// Any code other than 200 counts as a refusal, including other 2xx codes and redirects.
		if (codice != HttpURLConnection.HTTP_OK)
			throw new IOException(azione + ": " + risposta.toString("UTF-8"));
		return risposta.toString("UTF-8");
	}
}
