/*
 * Checks that SignerData loads a key store through a named provider and gives back alias, type,
 * password, key pair, chain and cert store, and that each load failure raises a KeyStoreException
 * with its own message without leaving a file descriptor open.
 */
package br.com.cytalor.signeddatagenerator.core;

import static br.com.cytalor.signeddatagenerator.SignedDataGeneratorTest.openFiles;
import static br.com.cytalor.signeddatagenerator.SignedDataGeneratorTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/**
 * Leitura do assinador a partir do keystore.
 */
public class SignerDataTest
{
	@Test
	public void readsSignerFromKeyStore() throws Exception
	{
		// Arguments run alias, provider, file, type, password, an order unlike SignatureManager's.
		SignerData data = new SignerData("assinante1", "SUN", new File(resource("assinante1.p12")), "PKCS12", "senha123");

		assertEquals("assinante1", data.getAlias());
		assertEquals("PKCS12", data.getKeyStoreType());
		assertEquals("senha123", data.getPassword());
		assertTrue(data.getKeyStore().isKeyEntry("assinante1"));

		X509Certificate certificate = data.getCertificate();
		assertEquals("CN=Assinante Um", certificate.getSubjectX500Principal().getName());
		Certificate[] chain = data.getChain();
		assertEquals(2, chain.length);
		// Index 0 of the chain is the signer's own certificate and index 1 is the CA.
		assertEquals(certificate, data.getCertificateInChain(0));
		assertEquals("CN=Teste CA", ((X509Certificate) data.getCertificateInChain(1)).getSubjectX500Principal().getName());
		// The cert store must hold at least the whole chain.
		assertTrue(data.getCertStore().getCertificates(null).containsAll(Arrays.asList(chain)));

		// A chave privada é a do certificado: o que ela assina, a chave pública verifica.
		Signature signature = Signature.getInstance("SHA256withRSA");
		// SHA256withRSA requires the stored key to be an RSA key.
		signature.initSign(data.getPrivateKey());
		signature.update(new byte[] { 1, 2, 3 });
		byte[] signed = signature.sign();
		signature.initVerify(certificate);
		signature.update(new byte[] { 1, 2, 3 });
		assertTrue(signature.verify(signed));
	}

	@Test
	public void keyStoreFailuresAreNamed() throws Exception
	{
		File p12 = new File(resource("assinante1.p12"));
		// Each row gives provider, key store type, password and expected message; messages must
		// match exactly, and the provider one has no final period.
		String[][] cases = {
				{ "SUN", "PKCS12", "errada", "Senha do keystore incorreta." },
				{ "SUN", "PKCS11", "senha123", "Tipo de keystore não suportado." },
				{ "NAO-EXISTE", "PKCS12", "senha123", "Provider não encontrado" } };
		// The descriptor count comes from SignedDataGeneratorTest, so this test also needs Linux
		// /proc.
		int before = openFiles();

		for (String[] c : cases)
		{
			try
			{
				new SignerData("assinante1", c[0], p12, c[1], c[2]);
				fail("KeyStoreException esperada: " + c[3]);
			}
			catch (KeyStoreException e)
			{
				assertEquals(c[3], e.getMessage());
			}
		}
		// Cada falha fecha o keystore que abriu.
		assertEquals(before, openFiles());
	}
}
