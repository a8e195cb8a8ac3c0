/*
 * Launches MainActivity through the package's launch intent and prints the view tree of its
 * content. It then clicks the settings button and prints the tree of the dialog that opens. print
 * walks the tree depth first, one view per line, indenting each child level by two spaces and
 * adding text and checked state where a view has them.
 */
package global;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import activities.MainActivity;
import com.binarybuilding.magicunlock.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as the launcher would and prints what its screens hold. Not part
 * of the test run: `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		// getLatestDialog on the next line depends on this click having shown the settings dialog.
		activity.findViewById(R.id.settings_button).performClick();
		print(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "");
	}

	private void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// Button, Switch and CheckBox are TextViews too, so their labels are printed as well.
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof Checkable)
			line += ((Checkable) view).isChecked() ? " [checked]" : " [unchecked]";
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
