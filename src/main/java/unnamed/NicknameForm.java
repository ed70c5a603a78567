/*
 * Builds the screen where the player enters a nickname or player-id: a centred logo image, the
 * help text, an 80-character field prefilled with the given nickname, and an Ok command. The items
 * live in static fields, so nicknameField refers to the last form built. If the logo image fails
 * to load, the IOException is swallowed and the form stays empty with no command.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NicknameForm extends Form {

	public static TextField nicknameField;

	private static StringItem siteItem;

	private static ImageItem logoItem;

	public static String helpText = "If you are registered at scorenet.example enter your player-id. If not just enter your nickname.";

	public static final Command okCommand = new Command("Ok", Command.OK, 2);

	public NicknameForm(String nickname) {
		super("ScoreNet Network");
		try {
			siteItem = new StringItem("(www.scorenet.example)\n", helpText);
			logoItem = new ImageItem("ScoreNet", Image.createImage("/rxicon.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "ScoreNet");
			nicknameField = new TextField("Nickname", nickname, 80, TextField.ANY);
			append(logoItem);
			append(siteItem);
			append(nicknameField);
			addCommand(okCommand);
		} catch (IOException e) {
		}
	}

}
