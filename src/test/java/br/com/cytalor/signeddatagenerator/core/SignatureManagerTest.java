/*
 * Signs with the JKS signer, then co-signs with the PKCS12 signer, with both key stores loaded
 * through the JDK SUN provider, and checks each result with the shared verify.
 */
package br.com.cytalor.signeddatagenerator.core;

import static br.com.cytalor.signeddatagenerator.SignedDataGeneratorTest.resource;
import static br.com.cytalor.signeddatagenerator.SignedDataGeneratorTest.verify;

import org.junit.Test;

/**
 * Assinatura e co-assinatura com o provider de keystore escolhido pelo chamador.
 */
public class SignatureManagerTest
{
	@Test
	public void signsAndCoSignsWithCallersProvider() throws Exception
	{
		byte[] document = "Contrato de teste".getBytes();
		// Arguments run path, alias, provider, password, key store type.
		SignatureManager first = new SignatureManager(resource("assinante2.jks"), "assinante2", "SUN", "senha123", "JKS");
		SignatureManager second = new SignatureManager(resource("assinante1.p12"), "assinante1", "SUN", "senha123", "PKCS12");

		byte[] signed = first.sign(document);
		// Signer two alone adds one certificate, so there are three after co-signing.
		verify(signed, document, 1, "CN=Assinante Dois");
		verify(second.coSign(signed), document, 3, "CN=Assinante Dois", "CN=Assinante Um");
	}
}
