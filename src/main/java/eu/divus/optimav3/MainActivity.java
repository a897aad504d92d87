package eu.divus.optimav3;

import android.content.Intent;
import android.os.Bundle;

import com.belsaria.multimedia.MultimediaPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;

/**
 * The app's start: Cordova reads res/xml/config.xml, creates the plugins and loads the configured page.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	@Override
	protected CordovaInterfaceImpl makeCordovaInterface() {
		return new CordovaInterfaceImpl(this) {
			@Override
			public Object onMessage(String id, Object data) {
				return MainActivity.this.onMessage(id, data);
			}

			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
				if (super.onActivityResult(requestCode, resultCode, intent)) return true;
				// A result that Cordova gives to no plugin goes to the page bridge's MultimediaPlugin (its Spotify login)
				MultimediaPlugin.ReflectionHelper.Companion.getInstance().onActivityResult(requestCode, resultCode, intent);
				return false;
			}
		};
	}
}
