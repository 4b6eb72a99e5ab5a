/*
 * Builds an outgoing secure email as a MIME message. Callers set the account, identity,
 * recipients, subject, body and options through chained setters, then call send. send writes the
 * headers, renders the quoted reply or forward entry from the original message when there is one,
 * and has buildPolicy encrypt the user's body together with that entry. It then renders the
 * container HTML from the returned UUID and link as the message body, and for a reply or forward
 * sends the earlier chain UUIDs with all recipients to the policy service. Exceptions are turned
 * into SecureSendResult failure codes rather than thrown.
 */
package com.pelmetia.mobile.secure;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.Identity;
import com.melletix.k9.K9;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MessageIdGenerator;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMessageHelper;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.message.html.HtmlConverter;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.api.PolicyServiceFactory;
import com.pelmetia.mobile.api.PelmetiaAuthorizationHeader;
import com.pelmetia.mobile.api.contract.CksException;
import com.pelmetia.mobile.api.contract.PolicyCreationException;
import com.pelmetia.mobile.api.dto.AccountPreferences;
import com.pelmetia.mobile.api.dto.PolicyForward;
import com.pelmetia.mobile.api.dto.SecurityOptions;
import com.pelmetia.mobile.api.dto.UserSettings;
import com.pelmetia.mobile.search.BlindSearch;
import com.pelmetia.mobile.template.CampaignDataExtractor;
import com.pelmetia.mobile.template.TemplateLoader;
import com.pelmetia.tdf.core.exception.CryptoException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.jsoup.Jsoup;

import retrofit.RetrofitError;

public class SecureMessageSender {
    private final Context context;

    /**
     * Read in send, buildPolicy and the body template without a null check, so it must be set
     * before send.
     */
    private Account account;
    /**
     * Supplies the From address, the Reply-To and the signature-use flag; it must be set before
     * send.
     */
    private Identity identity;

    // Addresses
    private Address[] toRecipients;
    private Address[] ccRecipients;
    private Address[] bccRecipients;

    private String subject;
    private boolean requestReadReceipt;
    private String inReplyTo;
    private String references;
    private boolean showReplyChain;
    /**
     * Together with showReplyChain this selects the chain path: forward uses the forward template
     * and the original subject and recipients, reply uses the reply template.
     */
    private boolean forward;

    /**
     * Message being replied to or forwarded; the quoted entry is built only when this is non-null.
     */
    private Message originalMessage;
    /**
     * Entries of the original message; on the chain path it must be set and hold at least one
     * entry, because send calls it without a null check.
     */
    private SecureContentInfo entryProvider;

    /**
     * Plain text from the user; buildBody converts it to HTML, and blind search tokens are
     * computed from it.
     */
    private String body;
    /**
     * Plain-text footer added to the body only when the identity uses a signature.
     */
    private String footer;
    private SecurityOptions securityOptions;
    private List<Attachment> attachments;
    /**
     * HTML signature used only for new messages; replies and forwards end with the rendered chain
     * instead.
     */
    private String signatureHtml;

    public SecureMessageSender(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setAccount(Account account) {
        this.account = account;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setIdentity(Identity identity) {
        this.identity = identity;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setToRecipients(Address[] toRecipients) {
        this.toRecipients = toRecipients;
        return this;
    }

    public SecureMessageSender setCcRecipients(Address[] ccRecipients) {
        this.ccRecipients = ccRecipients;
        return this;
    }

    public SecureMessageSender setBccRecipients(Address[] bccRecipients) {
        this.bccRecipients = bccRecipients;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public SecureMessageSender setRequestReadReceipt(boolean requestReadReceipt) {
        this.requestReadReceipt = requestReadReceipt;
        return this;
    }

    public SecureMessageSender setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
        return this;
    }

    public SecureMessageSender setReferences(String references) {
        this.references = references;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setShowReplyChain(boolean showReplyChain) {
        this.showReplyChain = showReplyChain;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setForward(boolean forward) {
        this.forward = forward;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setOriginalMessage(Message originalMessage) {
        this.originalMessage = originalMessage;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setEntryProvider(SecureContentInfo entryProvider) {
        this.entryProvider = entryProvider;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setBody(String body) {
        this.body = body;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SecureMessageSender setSecurityOptions(SecurityOptions securityOptions) {
        this.securityOptions = securityOptions;
        return this;
    }

    public SecureMessageSender setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
        return this;
    }

    public SecureMessageSender setSignatureHtml(String signatureHtml) {
        this.signatureHtml = signatureHtml;
        return this;
    }

    /**
     * Builds, encrypts and sends the message in a fixed order: headers, quoted entry, policy,
     * body, then chain forwarding. Each step uses values from the one before it.
     */
    public SecureSendResult send() throws MessagingException, IOException {
        try {
            MimeMessage message = new MimeMessage();

            // MIME headers.
            message.setSentDate(new Date(), K9.hideTimeZone());
            Address from = new Address(identity.getEmail(), identity.getName());
            message.setFrom(from);
            message.setRecipients(Message.RecipientType.TO, toRecipients);
            message.setRecipients(Message.RecipientType.CC, ccRecipients);
            message.setRecipients(Message.RecipientType.BCC, bccRecipients);
            message.setSubject(subject);

            if (requestReadReceipt) {
                // The same From address goes into all three receipt-request headers.
                message.setHeader("Disposition-Notification-To", from.toEncodedString());
                message.setHeader("X-Confirm-Reading-To", from.toEncodedString());
                message.setHeader("Return-Receipt-To", from.toEncodedString());
            }

            message.setHeader("User-Agent", context.getString(R.string.pelmetia_message_header_mua));

            String replyTo = identity.getReplyTo();
            if (replyTo != null) {
                message.setReplyTo(new Address[] { new Address(replyTo) });
            }

            if (inReplyTo != null) {
                message.setInReplyTo(inReplyTo);
            }

            if (references != null) {
                message.setReferences(references);
            }

            message.setMessageId(MessageIdGenerator.getInstance().generateMessageId(message));

            PelmetiaAuthorizationHeader authorization =
                    new PelmetiaAuthorizationHeader().addAccount(account);
            TemplateLoader templateLoader = TemplateLoader.create(context);
            List<SecureMessage> previousMessageList = null;
            String forwardOrReplyEntry = null;
            // The quoted entry exists only for a reply or forward that has an original message;
            // otherwise forwardOrReplyEntry stays null.
            if ((showReplyChain || forward) && originalMessage != null) {
                // The id of the first entry labels the quoted entry.
                int messageId = entryProvider.getSecureMessage().getMessageId();
                previousMessageList = entryProvider.getEntries();

                MessageTemplateBuilder messageTemplateBuilder =
                        MessageTemplateBuilder.create(templateLoader)
                                .setMessageId(messageId)
                                .setReadableDateTime(formatDate(originalMessage.getSentDate()))
                                .setWelcomeMessage(fetchPersonalIntro());

                // Only the first From address is used, and a missing display name becomes an empty
                // string.
                String senderName = originalMessage.getFrom()[0].getPersonal();
                messageTemplateBuilder.setSenderName(senderName == null ? "" : senderName)
                        .setSenderAddress(originalMessage.getFrom()[0].getAddress());

                // Non-secure content carries plain HTML, which is embedded unencrypted.
                // getBodyHtml() would throw for secure content.
                if (!entryProvider.isSecureEmail()) {
                    messageTemplateBuilder.setUnsecuredHtml(entryProvider.getBodyHtml());
                }

                if (forward) {
                    messageTemplateBuilder.setEmailSubject(originalMessage.getSubject());

                    Address[] recipients = originalMessage.getRecipients(Message.RecipientType.TO);
                    // Empty To or Cc lists leave their keys unset in the forward template.
                    if (recipients.length > 0) {
                        messageTemplateBuilder.setToRecipients(Address.toString(recipients));
                    }

                    recipients = originalMessage.getRecipients(Message.RecipientType.CC);
                    if (recipients.length > 0) {
                        messageTemplateBuilder.setCcRecipients(Address.toString(recipients));
                    }

                    forwardOrReplyEntry = messageTemplateBuilder.renderForward();
                } else {
                    forwardOrReplyEntry = messageTemplateBuilder.renderReply();
                }
            }

            // Encryption and policy creation must come before the container is rendered, because
            // the container needs the UUID, secure message and link they return.
            EncryptionDetails encryptionDetails = buildPolicy(from.getAddress(),
                    templateLoader.extractCampaignData(), forwardOrReplyEntry);

            // Generate the body.
            MessageTemplateBuilder messageTemplateBuilder = MessageTemplateBuilder.create(templateLoader)
                    .setSecureMessage(encryptionDetails.getSecureMessage())
                    .setMessageUuid(encryptionDetails.getMessageUuid())
                    .setSenderName(account.getName())
                    .setSenderAddress(account.getEmail())
                    .setRcaLink(encryptionDetails.getRcaLink())
                    .setWelcomeMessage(fetchPersonalIntro());

            // Provide blind search tokens if indexing is enabled.
            UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
            // Tokens cover only the user's own body, not the quoted chain, and are added only when
            // indexing is allowed and a search key exists.
            if (userSettingsManager.canIndexEncryptedEmails()) {
                byte[] searchKeyBytes = userSettingsManager.getSearchKeyBytes();
                if (searchKeyBytes != null) {
                    BlindSearch blindSearch = BlindSearch.create(searchKeyBytes);
                    messageTemplateBuilder.setSearchTokens(blindSearch.encodeQuery(body));
                }
            }

            if (showReplyChain || forward) {
                // On the chain path the new id is the number of entries in the chain, so 3 entries
                // give id 3; with no entry provider it falls back to 1.
                messageTemplateBuilder.setMessageId(entryProvider != null
                        ? entryProvider.getCount()
                        : 1);
                // previousMessageList is null when there was no original message, and the chain is
                // then left empty.
                messageTemplateBuilder.addPreviousMessages(previousMessageList);
            } else {
                // Create a new chain of messages
                messageTemplateBuilder.setMessageId(0);
                // Only a new chain puts the subject into the template.
                messageTemplateBuilder.setEmailSubject(subject);
            }

            // The UUID and link keys are always present at this point, because the setters above
            // put them even when the values are null.
            String html = messageTemplateBuilder.renderSecureMessage();
            TextBody textBody = new TextBody(html);

            // The whole HTML counts as composed text, from offset 0 to its full length.
            textBody.setComposedMessageLength(html.length());
            textBody.setComposedMessageOffset(0);

            message.setHeader("Content-Type", "text/html");
            MimeMessageHelper.setBody(message, textBody);

            // Register the previous messages of the chain for all recipients on forward or reply.
            if ((forward || showReplyChain) && previousMessageList != null) {
                // Every earlier message UUID is paired with the full lowercased recipient set, Bcc
                // included. This runs after the body is built, so a failure here still fails the
                // whole send.
                List<String> previousUuids = new ArrayList<>();
                for (SecureMessage messageModel : previousMessageList) {
                    previousUuids.add(messageModel.getUuid());
                }

                PolicyForward policyForwardModel =
                        new PolicyForward(previousUuids, new ArrayList<>(collectRecipients(true)));
                PolicyServiceFactory.createPolicyService()
                        .forwardPolicy(authorization.toHeaderValue(), policyForwardModel);
            }

            return SecureSendResult.success(message);
        } catch (CryptoException e) {
            CrashReporter.getInstance().logException(e);
            return SecureSendResult.failure(SecureSendResultCode.ENCRYPTION_ERROR);
        } catch (RetrofitError e) {
            // A network failure maps to NETWORK_ERROR without being reported. HTTP 401 maps to
            // AUTHORIZATION_ERROR, and any other Retrofit failure, including other HTTP statuses,
            // maps to POLICY_ERROR.
            if (e.getKind() == RetrofitError.Kind.NETWORK) {
                return SecureSendResult.failure(SecureSendResultCode.NETWORK_ERROR);
            } else if (e.getKind() == RetrofitError.Kind.HTTP
                    && e.getResponse().getStatus() == 401) {
                CrashReporter.getInstance().logException("Status 401", e);
                return SecureSendResult.failure(SecureSendResultCode.AUTHORIZATION_ERROR);
            } else {
                CrashReporter.getInstance().logException(e);
                return SecureSendResult.failure(SecureSendResultCode.POLICY_ERROR);
            }
        } catch (CksException e) {
            // The service's own error is passed through instead of a general code.
            return SecureSendResult.cksFailure(e.getError());
        } catch (PolicyCreationException e) {
            CrashReporter.getInstance().logException(e);
            // The same exception is reported as NETWORK_ERROR when the device has no connectivity,
            // otherwise as POLICY_ERROR.
            if (Utility.hasConnectivity(context)) {
                return SecureSendResult.failure(SecureSendResultCode.POLICY_ERROR);
            } else {
                return SecureSendResult.failure(SecureSendResultCode.NETWORK_ERROR);
            }
        } catch (Exception e) {
            // Catches all remaining exceptions, including the declared MessagingException and
            // IOException, so send returns a result for them as well.
            CrashReporter.getInstance().logException(e);
            return SecureSendResult.failure(SecureSendResultCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns null when no user settings are cached or they have no preferences; setWelcomeMessage
     * then ignores the value.
     */
    private String fetchPersonalIntro() {
        UserSettings userSettings = UserSettingsManager.getCachedUserSettings();
        if (userSettings != null) {
            AccountPreferences accountPreferences = userSettings.getPreferences();
            if (accountPreferences != null) {
                return accountPreferences.getPersonalIntro();
            }
        }

        return null;
    }

    /**
     * The full recipient list, Bcc included, is passed as email users, while the non-Bcc set is
     * passed on its own.
     */
    private EncryptionDetails buildPolicy(String senderEmail, CampaignDataExtractor.CampaignData campaignData,
                                          String forwardOrReplyEntry)
            throws NoSuchAlgorithmException, PolicyCreationException, IOException, CryptoException {
        String resultBody = buildBody(forwardOrReplyEntry);

        UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
        String authorizationHeader = userSettingsManager.getAuthorizationHeader();
        List<String> allowedFeatures = userSettingsManager.getAllowedFeatures();
        return SecureSender.create()
                .setOwner(account.getEmail())
                .setSenderEmail(senderEmail)
                .setEmailUsers(new ArrayList<>(collectRecipients(true)))
                .setEmailUsersNonBcc(collectRecipients(false))
                .setSubject(subject)
                .setBody(resultBody)
                .setAttachments(attachments)
                .setOrganization(userSettingsManager.getOrgKey())
                .setPelmetiaAuthHeader(authorizationHeader)
                .setSecurityOptions(securityOptions)
                .setEnabledSecurityOptions(allowedFeatures)
                .setCampaignData(campaignData)
                .setUseV3(userSettingsManager.isEncryptionAvailable())
                .send();
    }

    /**
     * Converts the user's email body to HTML and appends the signature, or the given chain
     * when replying or forwarding.
     *
     * @param resultBody rendered reply or forward chain
     * @return HTML body
     */
    private String buildBody(String resultBody) {
        // The tail is chosen first and added after the body has been converted, so it is taken as
        // ready-made HTML.
        String emailSignature;
        if (!forward && !showReplyChain) {
            if (signatureHtml != null) {
                // The signature is parsed as a body fragment and its body HTML is put after two
                // line breaks.
                emailSignature =
                        "<br/><br/>" + Jsoup.parseBodyFragment(signatureHtml).body().html();
            } else {
                emailSignature = "";
            }
        } else {
            // For a reply or forward the rendered chain takes the place of the signature HTML.
            emailSignature = resultBody;
        }

        // The footer is joined to the plain text before conversion, so it is converted along with
        // the body: "Hi" with footer "Bob" becomes "Hi\n\n\nBob" before textToHtml.
        resultBody = appendSignature(body);

        resultBody = HtmlConverter.textToHtml(resultBody);
        resultBody += emailSignature;
        return resultBody;
    }

    private Set<String> collectRecipients(boolean allRecipients) {
        // The count is taken before duplicates are removed, so it can be larger than the final
        // set; it is used only as the initial capacity.
        int recipientsCount = countRecipients(allRecipients);
        Set<String> recipients = new HashSet<>(recipientsCount);

        addAddresses(recipients, toRecipients);
        addAddresses(recipients, ccRecipients);
        // Passing false leaves out Bcc, for the non-Bcc set buildPolicy sends.
        if (allRecipients) {
            addAddresses(recipients, bccRecipients);
        }

        return recipients;
    }

    private int countRecipients(boolean allRecipients) {
        int count = 0;

        // A null array counts as zero.
        if (toRecipients != null) {
            count += toRecipients.length;
        }

        if (ccRecipients != null) {
            count += ccRecipients.length;
        }

        if (allRecipients && bccRecipients != null) {
            count += bccRecipients.length;
        }

        return count;
    }

    private void addAddresses(Set<String> recipients, Address[] addresses) {
        // Prevent duplicates by using lowercase email addresses
        if (addresses != null) {
            for (Address address : addresses) {
                recipients.add(address.getAddress().toLowerCase(Locale.US));
            }
        }
    }

    private String appendSignature(String text) {
        // The footer is added only when the identity uses its signature and the footer is
        // non-empty; three newlines separate it from the text.
        if (identity.getSignatureUse() && footer != null && !footer.equals("")) {
            text += "\n\n\n" + footer;
        }

        return text;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String formatDate(Date messageDate) {
        // The output is the short weekday, short month, two-digit day and year, then " at ", then
        // a 12-hour time with an AM/PM marker.
        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
                .append(DateTimeFormat.forPattern("E, MMM dd, yyyy"))
                .appendLiteral(" at ")
                .append(DateTimeFormat.forPattern("hh:mm a"))
                .toFormatter();
        // The JVM default time zone and the formatter's default locale are used.
        DateTime dateTime = new DateTime(messageDate);
        return dateTime.toString(dateTimeFormatter);
    }
}
