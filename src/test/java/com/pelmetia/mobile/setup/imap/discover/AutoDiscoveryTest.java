/*
 * Checks the order in which AutoDiscovery chooses IMAP and SMTP settings for an address: a managed
 * AppConfig wins over the provider registry, and the registry wins over the provider the backend
 * names. One test runs three discoveries in turn, the later two with a registry loaded after
 * MailProviderSetupRequest.loadProviders. Each goes through the discover helper, whose DNS
 * resolver fails every question, so SRV records never decide the result. MailServers is built over
 * a fresh temporary folder before each test and stopped after it, and the assertions compare
 * against its mail server's IMAPS and SMTPS ports.
 */
package com.pelmetia.mobile.setup.imap.discover;

import android.app.Application;

import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;
import com.pelmetia.mobile.config2.AppConfig;
import com.pelmetia.mobile.config2.ImapConfig;
import com.pelmetia.mobile.config2.SmtpConfig;
import com.pelmetia.mobile.config2.UserConfig;
import com.pelmetia.mobile.setup.MailProviderSetupRequest;
import com.pelmetia.mobile.setup.MailServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.Question;
import org.minidns.hla.DnssecResolverApi;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.Data;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoDiscoveryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers = new MailServers(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void managedSettingsComeFirstThenTheProviderListThenTheBackendsProviderName() {
        // The bundled list lacks example.com; the backend names its provider google.
        ImapSmtpDiscoveryResult google = discover(MailProviderRegistry.load(app), "jane@example.com", AppConfig.getEmpty());
        assertEquals("imap.gmail.com", google.getImapServerSettings().host);

        // The registry is loaded again after loadProviders has run, while the first discovery used
        // one loaded before it.
        new MailProviderSetupRequest(app).loadProviders();
        MailProviderRegistry downloaded = MailProviderRegistry.load(app);
        ImapSmtpDiscoveryResult provider = discover(downloaded, "jane@localhost", AppConfig.getEmpty());
        assertEquals(SetupType.AUTOMATIC, provider.getSetupType());
        // Matching the IMAPS port of servers.mail, which is chosen at run time, ties this result
        // to the test's own servers.
        assertEquals(servers.mail.getImaps().getPort(), provider.getImapServerSettings().port);
        assertTrue(provider.isSuitableForAutomaticSetup());

        int imaps = servers.mail.getImaps().getPort();
        int smtps = servers.mail.getSmtps().getPort();
        AppConfig managed = new AppConfig(null, new ImapConfig("127.0.0.1", imaps, "ssl", null, null),
                new SmtpConfig("127.0.0.1", smtps, "ssl", null, null), new UserConfig("jane@localhost", "Jane Doe"), null);
        // This uses the same downloaded registry and address as the second discovery, yet
        // APP_CONFIG comes out, so the managed settings take precedence over the registry.
        ImapSmtpDiscoveryResult tested = discover(downloaded, "jane@localhost", managed);
        assertEquals(SetupType.APP_CONFIG, tested.getSetupType());
        assertEquals(smtps, tested.getSmtpServerSettings().port);
    }

    /** Discovery as DiscoverRequest runs it, where DNS gives no answer. */
    private ImapSmtpDiscoveryResult discover(MailProviderRegistry registry, String email, AppConfig config) {
        ConnectionTester tester = ConnectionTester.create();
        // Never asks to cancel.
        CancellationCheck running = () -> false;
        // An anonymous subclass replaces only the package-private createDnsSrvLookup, which the
        // test can override because it lives in the same package.
        return new AutoDiscovery(tester, registry, running, email, email, "secret", config) {
            @Override
            DnsSrvLookup createDnsSrvLookup() {
                // Every question fails with IOException, as when DNS gives no answer, so SRV
                // lookup contributes no records and the result rests on the registry, the backend
                // and the managed config.
                ResolverApi noAnswer = new ResolverApi(DnssecResolverApi.INSTANCE.getClient()) {
                    @Override
                    public <D extends Data> ResolverResult<D> resolve(Question question) throws IOException {
                        throw new IOException("No answer for " + question);
                    }
                };
                // Built with the same tester, cancellation check, address and password as the
                // outer AutoDiscovery.
                return new DnsSrvLookup(new SrvDiscovery(noAnswer), tester, running, email, "secret", "localhost");
            }
        }.discover();
    }
}
