package com.fennenex.start;

import com.fennenex.stubserver.GameServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the game under Robolectric with the server stand-in, then reads commands, one a line,
 * from the file named by -Dstart.commands or from standard input:
 *   tap ID[:N] | type ID[:N] TEXT | back | wait SECONDS | server SCRIPT OP VARIANT (choose a stand-in answer)
 * After each it prints the screen's texts and writes the screen to target/screens/NNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start
{
	@Test
	public void play() throws Exception
	{
		String file = System.getProperty("start.commands", "");
		BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
		int n = 0;
		Device d = new Device().start();
		show(d, n++, "start");
		for(String line; (line = in.readLine()) != null; )
		{
			String[] p = line.trim().split("\\s+", 3);
			try
			{
				switch(p[0])
				{
					case "tap": d.tap(p[1]); break;
					case "type": d.type(p[1], p.length > 2 ? p[2] : ""); break;
					case "back": d.back(); break;
					case "wait": d.waitSeconds(Double.parseDouble(p[1])); break;
					case "server": GameServer.variant(p[1], p[2].split("\\s+")[0], p[2].split("\\s+")[1]); continue;
					case "": case "#": continue;
					default: System.out.println("? " + line); continue;
				}
			}
			catch(Throwable e)
			{
				System.out.println("! " + e);
			}
			show(d, n++, line);
		}
	}

	private static void show(Device d, int n, String what)
	{
		System.out.println("== " + what + " (" + d.activity().getClass().getSimpleName() + ")");
		System.out.print(d.screen());
		for(android.content.Intent i : d.fuera)
			System.out.println("opens outside the app: " + i.getAction() + " " + i.getDataString());
		d.fuera.clear();
		System.out.println("-> " + d.picture(String.format("%03d", n)));
	}
}
