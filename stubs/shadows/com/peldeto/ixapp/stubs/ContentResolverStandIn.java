/*
 * Stand-in for the phone's content resolver where Robolectric's differs from Android's: a URI that
 * no content provider, file or resource resolves (an empty one, a bare path) does not open, and
 * openInputStream throws FileNotFoundException as on a phone, where Robolectric hands out an empty
 * stream. Everything else is Robolectric's. Registered in src/test/resources/robolectric.properties.
 */
package com.peldeto.ixapp.stubs;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.io.InputStream;

@Implements(ContentResolver.class)
public class ContentResolverStandIn extends ShadowContentResolver {

	@Implementation
	@Override
	protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
		InputStream in = super.openInputStream(uri);
		// Robolectric's stream for a URI that nothing resolves.
		if (in.getClass().getName().endsWith("$UnregisteredInputStream")) {
			throw new FileNotFoundException("No content provider: " + uri);
		}
		return in;
	}
}
