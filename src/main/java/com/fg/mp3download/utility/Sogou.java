/*
 * Parses one Sogou music results page into rows marked as not default. The caller chooses the page
 * and owns the list, which this method only adds to.
 */
package com.fg.mp3download.utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Sogou {

	// Engine 1: adds one page of results. Each url is the window.open('...',...) call of the
	// result's download link, which ListaSuonerie.passoDueSogou follows.
	public static void ricercaSogou(String query, int pagina, LinkedList<Mp3> lista) {
		try {
			String url = "http://mp3.sogou.com/music.so?query="
					+ URLEncoder.encode(query, "UTF-8") + "&page=" + pagina;
			// Waits at most 10 seconds for the page, where the other engines allow 15.
			Document doc = Jsoup.connect(url).timeout(10000).get();
			for (Element song : doc.select("tr.song")) {
				lista.add(new Mp3(song.select("td.name").text(),
						song.select("a.down").attr("onclick"),
						song.select("td.info").text(), false));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
