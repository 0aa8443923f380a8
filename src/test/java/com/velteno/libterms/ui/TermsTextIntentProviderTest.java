/*
 * Checks the order in which TermsTextIntentProvider picks the legal URLs: a URL named by the
 * context's resources wins, then the config, then the default. The helper builds a provider and
 * returns the data string of its user agreement intent.
 */
package com.velteno.libterms.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.velteno.libterms.model.TermsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsTextIntentProviderTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final TermsConfig config = new Gson().fromJson(
            "{\"termsOfService\":\"https://config.example/ua\",\"privacyPolicy\":\"https://config.example/pp\"}", TermsConfig.class);

    private String userAgreement(TermsConfig config, Context context)
    {
        return new TermsTextIntentProvider(config, context, app.getPackageName()).intentForUserAgreement().getDataString();
    }

    @Test
    public void urlsFallBackFromLocalisedResourceToConfigToDefault()
    {
        // With no config, the default URL is used.
        assertEquals("https://terms.example/user-agreement", userAgreement(null, app));
        assertEquals("https://config.example/ua", userAgreement(config, app));
        assertEquals("https://config.example/pp",
                new TermsTextIntentProvider(config, app, app.getPackageName()).intentForPrivacyPolicy().getDataString());

        // A localisation that names its own user agreement URL wins over the config.
        final int localised = app.getResources().getIdentifier("velteno_inlineLink_userAgreement", "string", app.getPackageName());
        // The wrapper's resources answer a lookup of the userAgreementUrl name with the id of an
        // existing inline-link string, so the provider finds a resource value where the app has
        // none.
        Context localisedApp = new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                // Built from the app's assets, metrics and configuration, so every other lookup
                // behaves as in the app.
                return new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration())
                {
                    @Override
                    public int getIdentifier(String name, String type, String pkg)
                    {
                        return name.equals("velteno_userAgreementUrl") ? localised : super.getIdentifier(name, type, pkg);
                    }
                };
            }
        };
        // The result is the inline-link string, not the config URL, which shows the resource was
        // preferred.
        assertEquals("User Agreement", userAgreement(config, localisedApp));
    }
}
