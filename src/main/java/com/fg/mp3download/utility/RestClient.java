/*
 * Reads result pages with Jsoup into Mp3 rows, with one method per engine that uses it, plus a
 * filter that turns folder file names into rows. Each search prints and swallows IOException. A
 * caller therefore can't tell an unreachable site from a page with no hits: both add no rows.
 */
package com.fg.mp3download.utility;

import com.fg.mp3download.ListaSuonerie;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RestClient {

	// Engine 0: one page, every version of every song a row with its direct link. On a
	// connection error the list holds what was read, possibly nothing.
	public static LinkedList<Mp3> searchForMp3New(String query) {
		LinkedList<Mp3> lista = new LinkedList<Mp3>();
		try {
			// Runs of whitespace become one underscore and the result is URL-encoded. For example,
			// "summer  rain" asks for summer_rain.html under ListaSuonerie.host.
			String url = ListaSuonerie.host
					+ URLEncoder.encode(query.trim().replaceAll("\\s+", "_"), "UTF-8") + ".html";
			// Jsoup's get throws IOException on a failed connection or an error status, which
			// lands in the catch below.
			Document doc = Jsoup.connect(url).timeout(15000).get();
			for (Element song : doc.select("div.song_html")) {
				lista.add(new Mp3(song.select("b").text(),
						song.select("a[rel=nofollow]").attr("href"),
						song.select("div.left").text()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lista;
	}

	// Engine 2: adds one page of songs; each links to its song page, whose versions newPassoDue
	// reads.
	public static void searchForMp3Bear(String query, int pagina, LinkedList<Mp3> lista) {
		try {
			String url = "http://mp3bear.com/?q=" + URLEncoder.encode(query, "UTF-8")
					+ "&page=" + pagina;
			Document doc = Jsoup.connect(url).timeout(15000).get();
			// Rows are appended to the caller's list, so earlier pages stay and each call adds one
			// page.
			for (Element song : doc.select("div.song")) {
				Element a = song.selectFirst("a");
				// absUrl resolves the link against the page address, so the row gets an absolute
				// song page url even when the page's link is relative.
				lista.add(new Mp3(a.text(), a.absUrl("href"), song.select("span.info").text()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Keeps the mp3 files among the names; the title is the file's own name, so that it can be
	// opened from the folder.
	public static void getListaNomiMp3Pulita(String[] nomiFile, LinkedList<Mp3> lista) {
		for (String nome : nomiFile) {
			// Case is ignored, so "Rain Dance.MP3" is kept and "cover.jpg" is not. Info and url
			// are left empty because the row only names a local file.
			if (nome.toLowerCase().endsWith(".mp3"))
				lista.add(new Mp3(nome, "", ""));
		}
	}
}
