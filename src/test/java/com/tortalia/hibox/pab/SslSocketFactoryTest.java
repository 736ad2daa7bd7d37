package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortalia.hibox.https.HiboxSSLProtocolSocketFactory;

import host.GatewayServer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The TLS socket factory for commons-httpclient, trusting the certificate it ships with. */
public class SslSocketFactoryTest {
	@Test
	public void aCallThroughTheFactoryReachesTheGateway() throws Exception {
		GatewayServer gateway = GatewayServer.start();
		gateway.addAccount("tls@mail.example", "pw");
		HttpClient client = new HttpClient();
		// Passing the Protocol in this host configuration routes only this client's https through
		// the factory.
		client.getHostConfiguration().setHost("mail-gateway.example", GatewayServer.PORT,
				new Protocol("https", new HiboxSSLProtocolSocketFactory(), GatewayServer.PORT));
		GetMethod get = new GetMethod("/gateway-web/rest/pab/addGroup/Friends/null");
		get.setRequestHeader("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("tls@mail.example:pw".getBytes(StandardCharsets.UTF_8)));

		assertEquals(200, client.executeMethod(get));
		assertTrue(get.getResponseBodyAsString(), get.getResponseBodyAsString().contains("\"commonName\":\"Friends\""));
		assertEquals("Friends", gateway.pab().groups("tls@mail.example").get(0).get("commonName").getAsString());
	}
}
