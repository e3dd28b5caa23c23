/*
 * Checks the url that AdRequestUrlBuilder hands to its listener: scheme, host and path, the order
 * and values of the query parameters, and where the advertising ID comes from. getAdUrl answers
 * through a callback, so adUrl waits until the callback has fired. The single test runs in stages
 * that build on one another. It starts without Play services, then adds them, then uses a cached
 * ID with develop mode on, and ends with a country the locale tables lack.
 */
package com.zendevio.lib;

import static com.zendevio.lib.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zendevio.stubs.PlayServicesStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdRequestUrlBuilderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AdRequestParameters mParams = new AdRequestParameters.Builder("key")
            .addCustomParameter("colour", "red").build();

    @After
    public void tearDown() {
        // DEVELOP_MODE is static and shared by every test in the process, so it is reset even when
        // an assertion fails midway.
        Constants.DEVELOP_MODE = false;
    }

    private Uri adUrl() {
        // The reference carries the url from the callback to the waiting thread, and null means
        // the callback has not yet run.
        final AtomicReference<String> url = new AtomicReference<>();
        new AdRequestUrlBuilder(mParams, new AdRequestUrlBuilder.Listener() {
            @Override
            public void onComplete(String requestUrl) {
                url.set(requestUrl);
            }
        }).getAdUrl(mApp);
        await(() -> url.get() != null);
        return Uri.parse(url.get());
    }

    @Test
    public void urlHoldsTheParametersAndTheAdvertisingIdWhichIsThenCached() {
        // Set before the first request. The co value "USA" expected below is the three-letter ISO
        // 3166 form of this two-letter code.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("us");

        // without Play services the url is still built, with an empty ID
        Uri url = adUrl();
        assertEquals("", url.getQueryParameter("di"));

        // install returns the ID the service will hand out, so the di parameter and the cached
        // value can be compared with it.
        String id = PlayServicesStub.install(mApp);
        url = adUrl();
        assertEquals("https", url.getScheme());
        assertEquals("adserver.example", url.getHost());
        assertEquals("/api/v1/ads", url.getPath());
        // The built-in parameters come in a fixed order, and the custom colour pair comes after
        // all of them.
        assertEquals(Arrays.asList("ak", "di", "la", "pg", "pp", "tm", "ma", "co", "colour"),
                new ArrayList<>(url.getQueryParameterNames()));
        assertEquals(id, url.getQueryParameter("di"));
        assertEquals("USA", url.getQueryParameter("co"));
        assertEquals("key", url.getQueryParameter("ak"));
        // These are the values sent when the parameters set nothing beyond the key and one custom
        // pair.
        assertEquals("1", url.getQueryParameter("pg"));
        assertEquals("3", url.getQueryParameter("pp"));
        assertEquals("false", url.getQueryParameter("tm"));
        assertNotNull(url.getQueryParameter("la"));
        // A successful fetch stores the ID under advertisingId in zenit-preferences, and the next
        // stage reads it back from there.
        SharedPreferences prefs = mApp.getSharedPreferences("zenit-preferences", Context.MODE_PRIVATE);
        assertEquals(id, prefs.getString("advertisingId", null));

        // the next request reads the ID from the preferences
        prefs.edit().putString("advertisingId", "cached-id").commit();
        // Develop mode switches only the host. The ID now comes from the preferences rather than
        // from the service.
        Constants.DEVELOP_MODE = true;
        url = adUrl();
        assertEquals("staging.adserver.example", url.getHost());
        assertEquals("cached-id", url.getQueryParameter("di"));

        // a network country the locale tables lack leaves co out
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("zz");
        assertEquals(null, adUrl().getQueryParameter("co"));
    }
}
