/*
 * Builds and sends one protected email. send() checks the required inputs and creates a contract
 * TDF writer and ciphers for the body and the metadata. It then registers a message policy holding
 * the contract key, and registers, encrypts and uploads each attachment under its own child
 * policy, which it then links to the message policy. Finally it produces the base64 contract TDF
 * returned to the caller, encrypts an envelope describing the message, encrypts the body, and
 * uploads both. useV3 chooses GCM or CBC for every cipher and writer, so it must be set before
 * send().
 */
package com.pelmetia.mobile.secure;

import android.content.Context;

import com.pelmetia.mobile.EnvironmentConfig;
import com.pelmetia.mobile.ProviderConstants;
import com.pelmetia.mobile.FeatureFlags;
import com.pelmetia.mobile.account.CksPublicKey;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.events.ClientErrorEvent;
import com.pelmetia.mobile.api.PolicyService;
import com.pelmetia.mobile.api.PolicyServiceFactory;
import com.pelmetia.mobile.api.acm.AcmConstants;
import com.pelmetia.mobile.api.contract.CksErrorReader;
import com.pelmetia.mobile.api.contract.PolicyCreationException;
import com.pelmetia.mobile.api.dto.EmailEnvelope;
import com.pelmetia.mobile.api.dto.Policy;
import com.pelmetia.mobile.api.dto.PolicyBuilder;
import com.pelmetia.mobile.api.dto.PolicyCreateResponse;
import com.pelmetia.mobile.api.dto.PolicyKeyFactory;
import com.pelmetia.mobile.api.dto.PayloadContainer;
import com.pelmetia.mobile.api.dto.SecurityOptions;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.mobile.common.Validation;
import com.pelmetia.mobile.counter.StorageUploader;
import com.pelmetia.mobile.counter.StreamSource;
import com.pelmetia.mobile.template.CampaignDataExtractor;
import com.pelmetia.tdf.core.CipherFactory;
import com.pelmetia.tdf.core.CipherParams;
import com.pelmetia.tdf.core.Encrypter;
import com.pelmetia.tdf.core.ReferenceTdfWriter;
import com.pelmetia.tdf.core.TdfWriter;
import com.pelmetia.tdf.core.exception.CryptoException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;
import okio.Source;

import retrofit.RetrofitError;

/**
 * Builds and sends one protected email. Inputs come through the chained setters, and send() does
 * the server calls. send() rewrites body and appends to attachmentTdfs, so a second send() on the
 * same instance would carry over the first call's attachment TDFs. Use one instance per message.
 */
class SecureSender {

    /**
     * Creates the message and attachment policies and attaches the child policies to the message
     * policy; every call carries the auth header.
     */
    private final PolicyService policyApi;

    /**
     * Uploads byte strings (body, metadata) and streams (attachments) to the upload URLs returned
     * with each policy.
     */
    private final StorageUploader storageClient;

    /**
     * encryptMetadata sets the policy, recipients, contract URI and email TDF on this builder
     * before building the envelope.
     */
    private final EmailEnvelope.EmailEnvelopeBuilder metadataBuilder;

    /**
     * Renders the uploaded attachments as HTML that insertAttachmentLinks appends to the body.
     */
    private final AttachmentTemplate attachmentTemplate;

    /**
     * buildPolicy uses it to wrap a content key, either for the organization's public key or as a
     * static key, whenever the legacy key flag is off.
     */
    private final PolicyKeyFactory policyKeyFactory;

    private final JsonMapper jsonSerializer;

    /**
     * postPolicy hands every failure other than a 401 to this reader, which may throw its own
     * error before the generic PolicyCreationException.
     */
    private CksErrorReader cksErrorReader;

    /**
     * Takes every collaborator as a parameter; create() builds the defaults. The error reader is
     * always created here rather than passed in.
     */
    SecureSender(PolicyService policyApi, StorageUploader storageClient,
            EmailEnvelope.EmailEnvelopeBuilder metadataBuilder, AttachmentTemplate attachmentTemplate,
            PolicyKeyFactory policyKeyFactory, JsonMapper jsonSerializer) {
        this.policyApi = policyApi;
        this.storageClient = storageClient;
        this.metadataBuilder = metadataBuilder;
        this.attachmentTemplate = attachmentTemplate;
        this.policyKeyFactory = policyKeyFactory;
        this.jsonSerializer = jsonSerializer;
        cksErrorReader = CksErrorReader.create();
    }

    static SecureSender create() {
        PolicyService policyApi = PolicyServiceFactory.createPolicyService();
        StorageUploader storageClient = StorageUploader.getInstance();
        EmailEnvelope.EmailEnvelopeBuilder metadataBuilder = EmailEnvelope.EmailEnvelopeBuilder.newInstance();
        // The template needs an Android Context, looked up through DI.get.
        AttachmentTemplate attachmentTemplate = AttachmentTemplate.create(com.melletix.k9.DI.get(Context.class));
        PolicyKeyFactory policyKeyFactory = PolicyKeyFactory.getInstance();
        JsonMapper jsonSerializer = new JsonMapper();
        return new SecureSender(policyApi, storageClient, metadataBuilder, attachmentTemplate,
                policyKeyFactory, jsonSerializer);
    }

    /** basic input **/
    /* @formatter:off */

    public SecureSender setOrganization(CksPublicKey organization) {
        // When null, buildPolicy stores keys as static keys instead of encrypting them to the
        // organization's public key.
        this.organization = organization;
        return this;
    }

    public SecureSender setPelmetiaAuthHeader(String pelmetiaAuthHeader) {
        // Authorization header sent with every policy create and update request.
        this.pelmetiaAuthHeader = pelmetiaAuthHeader;
        return this;
    }

    public SecureSender setSubject(String subject) {
        // Becomes the message policy's display name and the filename in both the contract TDF and
        // the email TDF.
        this.subject = subject;
        return this;
    }

    public SecureSender setOwner(String owner) {
        // Owner of the message policy and of each attachment policy.
        this.owner = owner;
        return this;
    }

    public SecureSender setEmailUsers(List<String> emailUsers) {
        // Recipients added to the message policy and to each attachment policy; the envelope lists
        // emailUsersNonBcc instead.
        this.emailUsers = emailUsers;
        return this;
    }

    public SecureSender setEmailUsersNonBcc(Set<String> emailUsersNonBcc) {
        this.emailUsersNonBcc = emailUsersNonBcc;
        return this;
    }

    public SecureSender setSecurityOptions(SecurityOptions securityOptions) {
        // May be null; buildPolicy then sets no expiry date. Attachment policies are always built
        // with null here.
        this.securityOptions = securityOptions;
        return this;
    }

    public SecureSender setEnabledSecurityOptions(List<String> enabledSecurityOptions) {
        // buildPolicy reads this field directly, so it also applies to attachment policies, whose
        // securityOptions is null.
        this.enabledSecurityOptions = enabledSecurityOptions;
        return this;
    }

    public SecureSender setBody(String body) {
        // send() replaces this with a version carrying the attachment links before the body is
        // written into the contract TDF and encrypted.
        this.body = body;
        return this;
    }

    public SecureSender setAttachments(List<Attachment> attachments) {
        // Must be non-null; an empty list skips attachment policies and the update of the parent
        // policy.
        this.attachments = attachments;
        return this;
    }

    public SecureSender setCampaignData(CampaignDataExtractor.CampaignData campaignData) {
        // Used for the message policy and the link; attachment policies are built with null
        // campaign data instead.
        this.campaignData = campaignData;
        return this;
    }

    public SecureSender setUseV3(boolean useV3) {
        // true selects GCM ciphers and writers, link version 3.0.0 without an IV, and a sentFrom
        // on each policy; false selects CBC and version 2.0.0 with the metadata IV in the link.
        this.useV3 = useV3;
        return this;
    }

    public SecureSender setSenderEmail(String senderEmail) {
        // Written into each policy as sentFrom only when useV3 is true, though send() requires it
        // in both modes.
        this.senderEmail = senderEmail;
        return this;
    }

    /** basic input **/
    private CksPublicKey organization;

    private String pelmetiaAuthHeader;

    private String subject;

    private String owner;

    private List<String> emailUsers;

    private Set<String> emailUsersNonBcc;

    private SecurityOptions securityOptions;

    private List<String> enabledSecurityOptions;

    private String body;

    private List<Attachment> attachments;

    private CampaignDataExtractor.CampaignData campaignData;

    private String senderEmail;

    /** state **/

    private CipherParams policyKey;

    /**
     * The link carries this key in base64 (and, under v2, its IV) so a reader can decrypt the
     * uploaded metadata.
     */
    private CipherParams metadataKey;

    /**
     * Written into the email TDF with the payload download URL, so whoever decrypts the envelope
     * can fetch and decrypt the uploaded body.
     */
    private CipherParams bodyKey;

    private boolean useV3 = false;

    private Encrypter bodyCipher;

    /**
     * Created at the start of send(); its AES key becomes policyKey, which is registered with the
     * message policy and also used by the email TDF writer.
     */
    private TdfWriter contractTdfWriter;

    private Encrypter metadataCipher;

    /**
     * One TDF XML string per uploaded attachment, in list order; encryptMetadata adds it to the
     * envelope only when it is non-empty.
     */
    private List<String> attachmentTdfs = new ArrayList<>();

    /* @formatter:on */

    /** process **/

    public EncryptionDetails send() throws NoSuchAlgorithmException, PolicyCreationException,
            IOException, CryptoException {

        // The checks run before any key is made or request sent, so a missing input fails with no
        // server-side effects. organization and securityOptions are not checked, because null
        // selects a behaviour for each.
        Validation.checkNotNull(pelmetiaAuthHeader, "pelmetiaAuthHeader must not be null");
        Validation.checkNotNull(subject, "subject must not be null");
        Validation.checkNotNull(owner, "owner must not be null");
        Validation.checkNotNull(emailUsers, "emailUsers must not be null");
        Validation.checkNotNull(emailUsersNonBcc, "emailUsersNonBcc must not be null");
        Validation.checkNotNull(enabledSecurityOptions, "enabledSecurityOptions must not be null");
        Validation.checkNotNull(body, "body must not be null");
        Validation.checkNotNull(attachments, "attachments must not be null");
        Validation.checkNotNull(campaignData, "campaignData must not be null");
        Validation.checkNotNull(senderEmail, "senderEmail must not be null");

        // The writer and ciphers must exist before the policy is built, because the policy carries
        // the writer's key.
        contractTdfWriter = createContractTdfWriter();

        bodyCipher = createCipher();
        metadataCipher = createCipher();

        policyKey = contractTdfWriter.getAesParams();
        bodyKey = bodyCipher.getParams();
        metadataKey = metadataCipher.getParams();

        // create secure message policy
        Policy policy = buildSecureMessagePolicy();

        // The response gives the policy uuid and storage links holding upload and download URLs
        // for the payload and the metadata.
        PolicyCreateResponse policyResponse = createSecureMessagePolicy(policy);
        String uuid = policyResponse.uuid;
        PayloadContainer linkInfo = policyResponse.storageLinks;
        SecureMessageLink.Builder linkBuilder = buildLinkBuilder(linkInfo);
        // rcaLink is built before uploadAttachments calls setTdoId on this same builder for each
        // attachment URL.
        String rcaLink = linkBuilder.toUrl();

        // create each attachment policy, re-write policy, and add to attachmentTdfs
        addAttachmentPolicies(linkBuilder, uuid);

        // contract uri
        String secureMessage = encodeContractTdf(uuid);

        // postprocessing: meta data
        ByteString metadata = encryptMetadata(policy, uuid, linkInfo);

        // postprocessing: content
        ByteString content = encryptBody();

        // Uploads come last. By then encodeContractTdf, encryptMetadata and encryptBody have read
        // the final body, with attachment links inserted, and the filled attachmentTdfs. The
        // payload goes first, so a failed metadata upload leaves the payload already stored.
        uploadPayloadAndMetadata(linkInfo, content, metadata);

        // The caller gets the base64 contract TDF, the message policy uuid and the message link.
        EncryptionDetails details = new EncryptionDetails();
        details.setSecureMessage(secureMessage);
        details.setMessageUuid(uuid);
        details.setRcaLink(rcaLink);
        return details;
    }

    /**
     * The message policy is keyed with the contract writer's key and named after the subject.
     */
    private Policy buildSecureMessagePolicy() {
        ByteString keyBytes = policyKey.getKeyByteString();
        String resourceName = subject;
        String resourceType = "email";
        // Unlike attachment policies, the message policy gets the sender's security options and
        // campaign data.
        return buildPolicy(keyBytes, resourceName, resourceType, owner, emailUsers, securityOptions,
                campaignData);
    }

    private PolicyCreateResponse createSecureMessagePolicy(Policy policy)
            throws PolicyCreationException {
        return postPolicy(policy, "secure message");
    }

    private PolicyCreateResponse createAttachmentPolicy(Policy policy)
            throws PolicyCreationException {
        return postPolicy(policy, "attachment");
    }

    /**
     * Posts the policy and returns the server response. A 401 HTTP error is rethrown unchanged and
     * is not tracked. Any other RetrofitError is sent to analytics, passed to cksErrorReader,
     * which may throw its own error, and otherwise wrapped in a PolicyCreationException naming
     * logTag.
     */
    private PolicyCreateResponse postPolicy(Policy policy, String logTag)
            throws PolicyCreationException {
        PolicyCreateResponse policyResponse;
        try {
            policyResponse = policyApi.createPolicy(pelmetiaAuthHeader, policy);
        } catch (RetrofitError e) {
            // The kind is tested first because getResponse is only read for HTTP errors; other
            // kinds, such as network failures, go down the tracked path.
            if (e.getKind() == RetrofitError.Kind.HTTP
                    && e.getResponse().getStatus() == 401) {
                throw e;
            }
            Analytics.getInstance()
                    .track(new ClientErrorEvent("email_send", "policy_creation_error", e,
                            policy.getUuid()));
            cksErrorReader.throwIfError(e);
            throw new PolicyCreationException("Error creating policy for " + logTag, e);
        }
        return policyResponse;
    }

    /**
     * Starts the reader link with the metadata download URL and the base64 metadata key; send()
     * and each attachment build their URLs from it.
     */
    private SecureMessageLink.Builder buildLinkBuilder(PayloadContainer linkInfo) {
        SecureMessageLink.Builder linkBuilder = SecureMessageLink.builder()
                .setMetadataUrl(linkInfo.getMetadata().getDownload())
                .setMetadataKey(metadataKey.getKeyByteString().base64());
        if (useV3) {
            linkBuilder.setVersion("3.0.0");
        } else {
            linkBuilder.setVersion("2.0.0");
            linkBuilder.setMetadataIv(metadataKey.getIvByteString().base64());
        }
        if (campaignData != null) {
            linkBuilder.setCampaign(campaignData);
        }
        return linkBuilder;
    }

    /**
     * Must run after the message policy exists, because attachment URLs come from its link builder
     * and the children are attached to its uuid. Example: two attachments give two entries in
     * attachmentTdfs, two child uuids and one updatePolicy call listing both.
     */
    private void addAttachmentPolicies(SecureMessageLink.Builder linkBuilder, String uuid)
            throws IOException, PolicyCreationException, NoSuchAlgorithmException, CryptoException {
        if (!attachments.isEmpty()) {
            List<UploadedAttachment> uploadedAttachments = uploadAttachments(linkBuilder);
            List<String> children = new ArrayList<>();
            for (UploadedAttachment uploadedAttachment : uploadedAttachments) {
                attachmentTdfs.add(uploadedAttachment.getTdfXml());
                children.add(uploadedAttachment.getPolicyUuid());
            }
            // Replacing body here is what makes the contract TDF and the encrypted body, built
            // later in send(), include the attachment links.
            body = insertAttachmentLinks(uploadedAttachments, body);

            // Unlike postPolicy, this also wraps a 401 and never consults cksErrorReader.
            try {
                Policy updateContents = new PolicyBuilder().addChildrenPolicies(children).build();
                policyApi.updatePolicy(pelmetiaAuthHeader, uuid, updateContents);
            } catch (RetrofitError e) {
                Analytics.getInstance().track(new ClientErrorEvent("email_send",
                        "policy_update_error=adding attachments", e, uuid));
                throw new PolicyCreationException("Error updating policy for attachment", e);
            }
        }
    }

    /**
     * For each attachment in list order: make a fresh cipher, create a child policy keyed with a
     * new TDF writer's wrapping key, stream the encrypted file to that policy's payload upload
     * URL, then write a TDF that points to the payload download URL and to the child policy's
     * contract URL.
     */
    private List<UploadedAttachment> uploadAttachments(SecureMessageLink.Builder linkBuilder)
            throws NoSuchAlgorithmException, IOException, PolicyCreationException, CryptoException {
        List<UploadedAttachment> uploadedAttachments = new ArrayList<>();
        for (Attachment attachment : attachments) {
            Encrypter attachmentCipher = createCipher();
            CipherParams attachmentKey = attachmentCipher.getParams();

            // Nothing is read yet; the file is opened and encrypted only when openSource is called
            // during the upload.
            EncryptedSource attachmentSource =
                    new EncryptedSource(attachmentCipher, attachment.getSourceProvider());

            ReferenceTdfWriter attachmentTdfBuilder = createTdfBuilder();
            String resourceName = attachment.getName();
            String resourceMime = attachment.getMimeType();
            String resourceType = (isImage(resourceName)) ? "image" : "file";
            // The policy stores the writer's wrapping key; attachmentKey, which encrypts the file,
            // goes into the TDF through setPayloadAesParams.
            ByteString attachmentKeyBytes = attachmentTdfBuilder.getWrappingAesParams().getKeyByteString();

            PolicyCreateResponse attachmentPolicy = createAttachmentPolicy(buildPolicy(
                    attachmentKeyBytes, resourceName, resourceType, owner, emailUsers, null, null));

            // The upload happens before the TDF is written, so a failure throws IOException with
            // this attachment's policy, and the earlier attachments' policies, already created.
            uploadStream(attachmentPolicy.storageLinks.getPayload().getUpload(), attachmentSource,
                    "attachment-upload-error");

            String attachmentPolicyUuid = attachmentPolicy.uuid;
            String contractUrl = buildContractUrl(attachmentPolicyUuid);

            String tdfString = attachmentTdfBuilder.setPayloadAesParams(attachmentKey).setRemoteStoredKeyUri(contractUrl)
                    .setFilename(resourceName)
                    .setMediaType(resourceMime)
                    .setPayloadUri(attachmentPolicy.storageLinks.getPayload().getDownload())
                    .setPayloadAesParams(attachmentKey).toXml();

            String tdoId = attachmentTdfBuilder.getIdentifier();
            // Each attachment URL comes from the message link builder with this TDF's identifier
            // set.
            String attachUrl = linkBuilder.setTdoId(tdoId).toUrl();

            // UploadedAttachment only carries data here: the TDF string, the TDF identifier, the
            // policy uuid and the attachment URL. addAttachmentPolicies reads them back.
            final UploadedAttachment uploadedAttachment = new UploadedAttachment(attachment);
            uploadedAttachment.setTdfXml(tdfString);
            uploadedAttachment.setTdoId(tdoId);
            uploadedAttachment.setPolicyUuid(attachmentPolicyUuid);
            uploadedAttachment.setLink(attachUrl);

            uploadedAttachments.add(uploadedAttachment);
        }
        return uploadedAttachments;
    }

    /**
     * Only the extension decides, lower-cased with Locale.US: photo.JPG is checked as jpg against
     * ProviderConstants.IMAGE_EXTENSIONS.
     */
    private boolean isImage(String name) {
        return Arrays.asList(ProviderConstants.IMAGE_EXTENSIONS)
                .contains(org.apache.commons.io.FilenameUtils.getExtension(name).toLowerCase(Locale.US));
    }

    /**
     * Jsoup parses the body as an HTML document, the rendered attachments are appended inside the
     * body element, and html() returns only that element's inner HTML, so anything Jsoup places in
     * the head is dropped.
     */
    private String insertAttachmentLinks(List<UploadedAttachment> uploadedAttachments, String body)
            throws IOException {
        String attachments =
                this.attachmentTemplate.render(uploadedAttachments);
        return org.jsoup.Jsoup.parse(body).body().append(attachments).html();
    }

    /**
     * The base64 of the contract TDF XML is the text send() returns as the secure message.
     */
    private String encodeContractTdf(String uuid)
            throws UnsupportedEncodingException, CryptoException {
        final String contractTdf = buildContractTdf(uuid);
        return com.melletix.k9.mail.filter.Base64.encode(contractTdf);
    }

    /**
     * The contract TDF embeds the whole final body through setPayload, whereas the email TDF only
     * points to the uploaded payload.
     */
    private String buildContractTdf(String uuid) throws CryptoException {
        // This URI uses the environment's contract base URL, while buildContractUrl, used for the
        // envelope and attachment TDFs, uses getAcmUrl with api/policies/.
        String contractUri = EnvironmentConfig.getCurrentConfig().getContractBaseUrl() + uuid + "/contract";
        return contractTdfWriter.setFilename(subject)
                .setMediaType("text/html").setRemoteStoredKeyUri(contractUri).setPayload(ByteString.encodeUtf8(body)).toXml();
    }

    /**
     * Builds the envelope from the message policy, emailUsersNonBcc, the contract URL and an email
     * TDF pointing to the uploaded body, adds the attachment TDFs, serializes it to JSON and
     * encrypts the UTF-8 bytes with metadataCipher. The policies list emailUsers, but the envelope
     * lists only emailUsersNonBcc.
     */
    private ByteString encryptMetadata(Policy policy, String uuid, PayloadContainer linkInfo)
            throws CryptoException, UnsupportedEncodingException {

        final String contractUri = buildContractUrl(uuid);

        final String emailTdf = buildEmailTdf(contractUri, linkInfo);
        final EmailEnvelope metadata = metadataBuilder.setPolicy(policy)
                .setEmailUsers(this.emailUsersNonBcc).setContractUri(contractUri)
                .setEmailTdf(emailTdf).build();
        if (!attachmentTdfs.isEmpty()) {
            metadata.setAttachments(attachmentTdfs);
        }
        String metaInfo = jsonSerializer.toJson(metadata);

        if (metaInfo == null) {
            throw new RuntimeException("Could not serialize JsonMeta instance to JSON");
        }

        return metadataCipher.encryptBytes(ByteString.encodeUtf8(metaInfo));
    }

    /**
     * Example: base B and uuid abc give B + "api/policies/abc/contract", so the base URL must end
     * with a slash.
     */
    private String buildContractUrl(String uuid) {
        return getApiBaseUrl() + "api/policies/" + uuid + "/contract";
    }

    /**
     * The writer is built around policyKey, the same key as the contract writer, and records
     * bodyKey with the payload download URL.
     */
    private String buildEmailTdf(String contractUri, PayloadContainer linkInfo)
            throws CryptoException {
        return createEmailTdfWriter(policyKey)
                .setRemoteStoredKeyUri(contractUri).setFilename(subject).setMediaType("text/html")
                .setPayloadUri(linkInfo.getPayload().getDownload())
                .setPayloadAesParams(bodyKey).toXml();
    }

    private ByteString encryptBody() throws CryptoException, UnsupportedEncodingException {
        return bodyCipher.encryptBytes(ByteString.encodeUtf8(body));
    }

    private void uploadPayloadAndMetadata(PayloadContainer linkInfo, ByteString content,
            ByteString metadata) throws IOException {
        uploadBytes(linkInfo.getPayload().getUpload(), content, "payload-upload-error");
        uploadBytes(linkInfo.getMetadata().getUpload(), metadata, "metadata-upload-error");
    }

    /**
     * Failures are tracked under errorTag and rethrown as an IOException naming the URL and tag,
     * with the original as the cause.
     */
    private void uploadBytes(String url, ByteString bytes, String errorTag) throws IOException {
        try {
            storageClient.upload(url, bytes);
        } catch (IOException e) {
            Analytics.getInstance()
                    .track(new ClientErrorEvent("email_send", errorTag, e));
            throw new IOException("Error uploading to " + url + " (" + errorTag + ")", e);
        }
    }

    /**
     * Same handling as uploadBytes, for streamed attachment content.
     */
    private void uploadStream(String url, StreamSource streamSource, String errorTag)
            throws IOException {
        try {
            storageClient.upload(url, streamSource);
        } catch (IOException e) {
            Analytics.getInstance()
                    .track(new ClientErrorEvent("email_send", errorTag, e));
            throw new IOException("Error uploading to " + url + " (" + errorTag + ")", e);
        }
    }

    private String getApiBaseUrl() {
        return EnvironmentConfig.getCurrentConfig().getAcmUrl();
    }

    /**
     * Shared by the message policy and every attachment policy. With the legacy flag on, the raw
     * key is stored as hex; otherwise the factory wraps it, encrypted to the organization key when
     * one is set or as a static key. An expiry date is set only when securityOptions is present
     * and expiration is enabled.
     */
    private Policy buildPolicy(ByteString keyBytes, String resourceName, String resourceType,
            String owner, List<String> emailUsers, SecurityOptions securityOptions,
            CampaignDataExtractor.CampaignData campaignData) {
        PolicyBuilder policyBuilder = new PolicyBuilder()
                .setDisplayName(resourceName)
                .setType(resourceType)
                .setOwner(owner)
                .addEmailUser(emailUsers)
                .setState(AcmConstants.Status.STATUS_ACTIVE)
                .addAuthorizations(securityOptions, enabledSecurityOptions);
        if (useV3) {
            policyBuilder.setSentFrom(senderEmail);
        }
        if (FeatureFlags.isLegacyKeyEnabled()) {
            policyBuilder.setLegacyKey(keyBytes.hex());
        } else {
            policyBuilder.addKey(organization != null
                    ? policyKeyFactory.createOrgPublicKeyEncrypted(keyBytes, organization)
                    : policyKeyFactory.createStaticKey(keyBytes));
        }
        if (campaignData != null) {
            policyBuilder.setCampaignData(campaignData);
        }
        if (securityOptions != null && securityOptions.getExpirationEnabled()) {
            policyBuilder.setActiveEnd(securityOptions.getExpirationDate());
        }
        return policyBuilder.build();
    }

    /**
     * Stream source for attachment uploads: each openSource call opens the file again and returns
     * an encrypted stream from the one cipher given at construction.
     */
    private static class EncryptedSource implements StreamSource {
        private final SourceProvider source;

        private final Encrypter cipher;

        EncryptedSource(Encrypter cipher, SourceProvider source) {
            this.source = source;
            this.cipher = cipher;
        }

        @Override
        public Source openSource() throws IOException {
            Source rawSource = source.openSource();
            BufferedSource src = Okio.buffer(rawSource);
            try {
                // reset() runs before every encryptStream call, including when openSource is
                // called more than once.
                cipher.reset();
                return cipher.encryptStream(src);
            } catch (CryptoException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * These four selectors pick GCM or CBC from useV3; the package-private factory methods below
     * are non-final and can be overridden to supply other ciphers or writers.
     */
    private Encrypter createCipher(){
        return useV3 ? createV3Cipher() : createPlainCipher();
    }

    private TdfWriter createContractTdfWriter(){
        return useV3 ? createV3ContractTdfWriter() : createPlainContractTdfWriter();
    }

    private ReferenceTdfWriter createTdfBuilder(){
        return useV3 ? createV3Tdf() : createPlainTdf();
    }

    private ReferenceTdfWriter createEmailTdfWriter(CipherParams cipherParams){
        return useV3 ? createV3TdfFor(cipherParams) : createPlainTdfFor(cipherParams);
    }

    TdfWriter createPlainContractTdfWriter(){
        return TdfWriter.createCbc();
    }

    TdfWriter createV3ContractTdfWriter(){
        return TdfWriter.createGcm();
    }

    Encrypter createPlainCipher(){
        return CipherFactory.newCbcEncrypter();
    }

    Encrypter createV3Cipher(){
        return CipherFactory.newGcmEncrypter();
    }

    ReferenceTdfWriter createPlainTdf(){
        return ReferenceTdfWriter.createCbc();
    }

    ReferenceTdfWriter createV3Tdf(){
        return ReferenceTdfWriter.createGcm();
    }

    ReferenceTdfWriter createPlainTdfFor(CipherParams cipherParams){
        return ReferenceTdfWriter.createCbc(cipherParams);
    }

    ReferenceTdfWriter createV3TdfFor(CipherParams cipherParams){
        return ReferenceTdfWriter.createGcm(cipherParams);
    }
}
