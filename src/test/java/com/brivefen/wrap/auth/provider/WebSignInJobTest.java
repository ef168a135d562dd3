package com.brivefen.wrap.auth.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.GateSupport;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.Authenticator;
import com.raltelin.up.ua.android.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Device-sense names the enterprise's web sign-in, and the launch gate opens its page at its full address. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInJobTest {

    @Test
    public void samlEnterpriseSignsInOnItsWebPage() throws Exception {
        // bob's enterprise signs in with SAML (stand-in setting sso.bob); he signed in on this device before.
        assertEquals(Policy.bakedInPrefixURL() + "/saml/login", webPage("bob", "builder-9", SAMLAuthenticationProvider.class));
    }

    @Test
    public void siteMinderEnterpriseSignsInOnItsWebPage() throws Exception {
        // carol's enterprise signs in with SiteMinder (sso.carol), whose provider loads the login address as given.
        assertEquals(Policy.bakedInPrefixURL() + "/sm/login", webPage("carol", "keys-4-doors", SMAuthenticationProvider.class));
    }

    /** Signs the user in once, starts the app again and returns the address the provider's web page loaded. */
    private static String webPage(String user, String password, Class<? extends Activity> provider) throws Exception {
        GateSupport.reset();
        assertTrue(CCAPI.login(Robolectric.buildActivity(Activity.class).create().get(), user, password));
        Auth.setAuthenticated(false);

        Robolectric.buildActivity(MainActivity.class).create();
        Robolectric.buildActivity(Authenticator.class, GateSupport.awaitStarted(Authenticator.class)).create();
        Activity screen = Robolectric.buildActivity(provider, GateSupport.awaitStarted(provider)).setup().get();

        List<View> views = new ArrayList<View>();
        collect(screen.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<String>();
        WebView page = null;
        for (View v : views) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            if (v instanceof WebView) page = (WebView) v;
        }
        assertTrue(texts.contains(Utility.getString("login_weblogin_title")));
        return shadowOf(page).getLastLoadedUrl();
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
