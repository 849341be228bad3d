/*
 * Builds the launcher screen under Robolectric while the site server runs, walks its view tree
 * printing each shown text view, then draws the decor view into a bitmap and saves it as a PNG.
 * Native graphics mode makes draw produce real pixels.
 */
package com.fg.mp3download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (see README): the site server, then the launcher activity under
 * Robolectric. Prints what the main screen shows and saves a picture of it in target/. Not part
 * of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void showMainScreen() throws Exception {
		SearchActivity main = start();
		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen of " + main.getTitle() + ":");
		print(screen);
		// The decor view has its width and height only after setup has laid it out, and the bitmap
		// takes the same size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getPath());
	}

	/**
	 * Depth-first over the tree. Buttons extend TextView, so their labels print too, and a text
	 * view with empty text prints its hint behind a "(hint)" prefix.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
