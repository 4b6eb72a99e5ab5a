package com.pelmetia.mobile.setup;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

/**
 * What a setup test runs against, as the start command does: GreenMail with jane@localhost
 * (password "secret") on free ports, plain and TLS, and the backend stand-in, whose provider list
 * points the domain localhost at the TLS ports and example.com at Google's mail exchangers.
 */
public final class MailServers {
    public final GreenMail mail;
    public final BackendServer backend;

    public MailServers(File files) throws Exception {
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)}));
        mail.start();
        mail.setUser("jane@localhost", "jane@localhost", "secret");
        File config = new File(files, "config");
        config.mkdirs();
        String providers = "{\"localhost\": {\"domain-match\": [\"localhost\"], \"servers\": {"
                + "\"imap\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getImaps().getPort() + ", \"ssl\": true}],"
                + "\"smtp\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getSmtps().getPort() + ", \"ssl\": true}]}},"
                + "\"example.com\": {\"domain-match\": [\"example\\\\.com\"], \"mx\": [\"aspmx.l.google.com\"], \"servers\": {"
                + "\"imap\": [{\"hostname\": \"imap.gmail.com\", \"port\": 993, \"ssl\": true}],"
                + "\"smtp\": [{\"hostname\": \"smtp.gmail.com\", \"port\": 465, \"ssl\": true}]}}}";
        Files.write(new File(config, "providers.json").toPath(), providers.getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.smtpPort", Integer.toString(mail.getSmtp().getPort()));
        backend = new BackendServer(0, files);
        backend.start();
        System.setProperty("pelmetia.serverUrl", backend.getUrl());
    }

    public void stop() {
        System.clearProperty("pelmetia.serverUrl");
        System.clearProperty("host.smtpPort");
        backend.stop();
        mail.stop();
    }
}
