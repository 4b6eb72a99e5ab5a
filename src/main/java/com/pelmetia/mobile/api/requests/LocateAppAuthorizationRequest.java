/*
 * Looks through an account's local mail for the activation message and pulls out its activation
 * code. locateAuthorization runs fillResponse and returns the response even when fillResponse
 * throws, reporting the exception to CrashReporter. fillResponse finds the message with
 * ActivationMessageFinder, reads its first text/html part and parses a code from it with
 * ActivationCodeParser. It accepts the code only if it contains the first half of the bundle's
 * activation link id.
 */
package com.pelmetia.mobile.api.requests;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mailstore.LocalMessage;
import com.octo.android.robospice.request.SpiceRequest;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.api.response.LocateAppAuthorizationResponse;
import com.pelmetia.mobile.common.Validation;
import com.pelmetia.mobile.setup.activation.ActivationCodeParser;
import com.pelmetia.mobile.setup.activation.ActivationMessageFinder;

public class LocateAppAuthorizationRequest extends SpiceRequest<LocateAppAuthorizationResponse> {

    private final Context context;
    private final Account account;
    private final AppIdBundle appIdBundle;
    private final ActivationCodeParser linkExtractor;

    public LocateAppAuthorizationRequest(Context context, Account account, AppIdBundle appIdBundle) {
        super(LocateAppAuthorizationResponse.class);
        this.context = Validation.checkNotNull(context);
        this.account = Validation.checkNotNull(account);
        this.appIdBundle = Validation.checkNotNull(appIdBundle);

        this.linkExtractor = new ActivationCodeParser();
    }

    @Override
    public LocateAppAuthorizationResponse loadDataFromNetwork() throws Exception
    {
        return locateAuthorization();
    }

    public LocateAppAuthorizationResponse locateAuthorization()
        throws Exception
    {
        LocateAppAuthorizationResponse response = new LocateAppAuthorizationResponse();
        try
        {
            fillResponse(response);
        } catch (Exception e)
        {
            // Any failure is swallowed, so callers see the same response as when no matching
            // message exists: authorizationFound is never set to true.
            CrashReporter.getInstance().logException(e);
        }

        return response;
    }

    private void fillResponse(LocateAppAuthorizationResponse response)
        throws MessagingException
    {
        LocalMessage msg = new ActivationMessageFinder(context, account)
                .findActivationMessage();

        if(msg != null)
        {
            String htmlBody = MessageExtractor.getTextFromPart(MimeUtility.findFirstPartByMimeType(msg, "text/html"));
            if(htmlBody != null)
            {
                // A null activation link or link id throws NullPointerException, which
                // locateAuthorization catches.
                String partialActivationUrl = appIdBundle.getEmailActivationLink().getFirstHalfLinkId();
                String activationCode = linkExtractor.parseActivation(htmlBody);

                // For example, with a link id half of "ab12", a parsed code "ab12cd34" is
                // accepted, while "ef56" is ignored and nothing is set.
                if(activationCode != null && activationCode.contains(partialActivationUrl))
                {
                    response.setActivationCode(activationCode);
                    response.setActivationMessage(msg);
                    response.setAuthorizationFound(true);
                }
            }
        }
    }
}
