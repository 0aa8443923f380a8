/*
 * Layout and view ids are looked up by name in the given resource package, so the dialog works
 * with whichever package supplies those resources. Colours from the UI config override the
 * layout's colours only when they are set.
 */
package com.velteno.libterms.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;

/**
 * A themed pop-up with a description and one button that dismisses it. The button stays hidden until
 * it is given a text. Its layout is "velteno_dialog" in the resource package.
 */
public class TermsDialog extends Dialog {
    private final TextView descriptionView;
    private final Button button;

    public TermsDialog(Context context, int themeResId, TermsUIConfig uiConfig, String resourcePackageName) {
        super(context, themeResId);
        // The content view must be set before findViewById, or the lookups below find nothing.
        setContentView(context.getResources().getIdentifier("velteno_dialog", "layout", resourcePackageName));
        descriptionView = (TextView) findViewById(
                context.getResources().getIdentifier("velteno_dialogDescription", "id", resourcePackageName));
        button = (Button) findViewById(
                context.getResources().getIdentifier("velteno_dialogButton", "id", resourcePackageName));
        // Hidden until setButtonText gives it a non-null text.
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A null config, or a null colour within it, leaves the layout's own colour.
        if (uiConfig != null) {
            if (uiConfig.labelColor != null) {
                descriptionView.setTextColor(uiConfig.labelColor);
            }
            if (uiConfig.acceptButtonTextColor != null) {
                button.setTextColor(uiConfig.acceptButtonTextColor);
            }
        }
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setButtonText(String text) {
        button.setText(text);
        // A null text hides the button again. An empty string shows an empty button.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
