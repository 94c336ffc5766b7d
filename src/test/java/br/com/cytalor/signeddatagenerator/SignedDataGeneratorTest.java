/*
 * Exercises SignedDataGenerator on byte arrays and on files, with one signer from a PKCS12 key
 * store and one from a JKS key store on the test classpath. Every successful result goes through
 * verify, which checks the PEM frame, decodes the CMS structure with Bouncy Castle and checks
 * content, certificates, digest and each signature; the core tests reuse verify, resource and
 * openFiles. Failure tests pin exact exception messages, check that a failed call leaves an
 * existing output untouched, and check that it closes what it opened.
 */
package br.com.cytalor.signeddatagenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.cytalor.signeddatagenerator.exception.CoSignFileException;
import br.com.cytalor.signeddatagenerator.exception.PKCS7FormatException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Testes dos trabalhos de SignedDataGenerator, com o stand-in do IBMJCE no lugar da JVM da IBM.
 */
public class SignedDataGeneratorTest
{
	/**
	 * Holds a newline, so signing must keep the content byte for byte; verify compares against
	 * this same array.
	 */
	private static final byte[] DOCUMENT = "Contrato de teste\nsegunda linha".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SignedDataGenerator generator = new SignedDataGenerator();

	@BeforeClass
	public static void installIbmJce()
	{
		// Runs once before any test; Security.addProvider changes nothing if a provider of the
		// same name is already installed.
		Security.addProvider(new IBMJCE());
	}

	public static String resource(String name) throws Exception
	{
		// File(URI) accepts only file: URIs, so the resources must sit in a directory, not inside
		// a jar.
		return new File(SignedDataGeneratorTest.class.getResource("/" + name).toURI()).getPath();
	}

	/** Arquivos abertos por este processo (Linux). */
	public static int openFiles()
	{
		// Tests compare counts taken before and after a call, so only the difference matters, and
		// a Linux /proc is required.
		return new File("/proc/self/fd").list().length;
	}

	private static Properties props(String path, String alias, String type, String password)
	{
		Properties props = new Properties();
		props.setProperty("path", path);
		props.setProperty("alias", alias);
		props.setProperty("type", type);
		props.setProperty("password", password);
		return props;
	}

	private static Properties signerOne() throws Exception
	{
		// This chain holds the signer and its CA, which is why results signed by signer one carry
		// two certificates.
		return props(resource("assinante1.p12"), "assinante1", "PKCS12", "senha123");
	}

	private static Properties signerTwo() throws Exception
	{
		return props(resource("assinante2.jks"), "assinante2", "JKS", "senha123");
	}

	/**
	 * Confere o PEM como um verificador: moldura e linhas, conteúdo encapsulado, SHA-256 e cada
	 * signatário verificado com o seu certificado. Devolve os dados assinados.
	 */
	public static CMSSignedData verify(byte[] pem, byte[] content, int certificates, String... signers) throws Exception
	{
		// The frame must use bare \n line ends and have no newline after the footer.
		String text = new String(pem, "US-ASCII");
		assertTrue(text.startsWith("-----BEGIN PKCS7-----\n"));
		assertTrue(text.endsWith("\n-----END PKCS7-----"));
		// A limit of -1 keeps trailing empty strings, so an empty body line fails; the loop skips
		// index 0 and the last index, the header and the footer.
		String[] lines = text.split("\n", -1);
		for (int i = 1; i < lines.length - 1; i++)
		{
			assertTrue("linha " + i, lines[i].length() > 0 && lines[i].length() <= 76);
		}

		// Cuts the 22-character header line and the 19-character footer; the newline left before
		// the footer, like the inner line breaks, is whitespace that the Base64 decoder skips.
		CMSSignedData signedData = new CMSSignedData(Base64.decode(text.substring(22, text.length() - 19)));
		assertArrayEquals(content, (byte[]) signedData.getSignedContent().getContent());

		CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		assertEquals(certificates, certs.getCertificates(null).size());

		List<String> names = new ArrayList<String>();
		for (Object o : signedData.getSignerInfos().getSigners())
		{
			SignerInformation signer = (SignerInformation) o;
			// A signer ID selects the certificate that made that signature, while
			// getCertificates(null) in the count returns them all.
			X509Certificate cert = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
			assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer.getDigestAlgOID());
			assertTrue(signer.verify(cert, "BC"));
			names.add(cert.getSubjectX500Principal().getName());
		}
		// Natural order, so callers list signers sorted: "CN=Assinante Dois" comes before
		// "CN=Assinante Um" because D precedes U.
		names.sort(null);
		assertEquals(Arrays.asList(signers), names);
		return signedData;
	}

	@Test
	public void signsBytes() throws Exception
	{
		// Cadeia do assinante 1: o próprio certificado e o da CA.
		verify(generator.sign(DOCUMENT, signerOne()), DOCUMENT, 2, "CN=Assinante Um");
	}

	@Test
	public void coSignsBytesKeepingTheEarlierSigner() throws Exception
	{
		byte[] signed = generator.sign(DOCUMENT, signerOne());
		byte[] coSigned = generator.coSign(signed, signerTwo());

		// Signer one's two certificates plus signer two's one make three.
		CMSSignedData result = verify(coSigned, DOCUMENT, 3, "CN=Assinante Dois", "CN=Assinante Um");
		SignerInformation earlier = (SignerInformation) verify(signed, DOCUMENT, 2, "CN=Assinante Um")
				.getSignerInfos().getSigners().iterator().next();
		// Compares DER encodings, so co-signing must carry the first SignerInfo over unchanged
		// rather than sign it again.
		SignerInformation kept = result.getSignerInfos().get(earlier.getSID());
		assertArrayEquals(earlier.toASN1Structure().getEncoded(), kept.toASN1Structure().getEncoded());
	}

	@Test
	public void signsFile() throws Exception
	{
		File input = folder.newFile("doc.txt");
		// Only a path, so the generator has to create the output file.
		File output = new File(folder.getRoot(), "doc.p7");
		Files.write(input.toPath(), DOCUMENT);

		generator.sign(input.getPath(), output.getPath(), signerOne());

		verify(Files.readAllBytes(output.toPath()), DOCUMENT, 2, "CN=Assinante Um");
	}

	@Test
	public void coSignsFile() throws Exception
	{
		File input = folder.newFile("doc.p7");
		File output = new File(folder.getRoot(), "doc2.p7");
		// Signer two signs first here, the reverse of the byte-array test.
		Files.write(input.toPath(), generator.sign(DOCUMENT, signerTwo()));

		generator.coSign(input.getPath(), output.getPath(), signerOne());

		verify(Files.readAllBytes(output.toPath()), DOCUMENT, 3, "CN=Assinante Dois", "CN=Assinante Um");
	}

	@Test
	public void keyStoreFailuresGiveOneMessage() throws Exception
	{
		// Missing file, wrong password and unsupported type all end in the same message here,
		// while SignerDataTest shows SignerData naming each cause.
		Properties[] failures = {
				props(new File(folder.getRoot(), "nao-existe.p12").getPath(), "assinante1", "PKCS12", "senha123"),
				props(resource("assinante1.p12"), "assinante1", "PKCS12", "errada"),
				props(resource("assinante1.p12"), "assinante1", "PKCS11", "senha123") };

		for (Properties props : failures)
		{
			try
			{
				generator.sign(DOCUMENT, props);
				fail("KeyStoreException esperada");
			}
			catch (KeyStoreException e)
			{
				assertEquals("Erro ao ler o keystore.", e.getMessage());
			}
		}
	}

	@Test
	public void coSignRejectsTextWithoutPkcs7Markers() throws Exception
	{
		String pem = new String(generator.sign(DOCUMENT, signerOne()), "US-ASCII");
		// One text has no markers; the other is a real signature whose header ends in \r\n, so the
		// header has to match with a bare \n.
		String[] texts = { "Contrato de teste", pem.replace("-----BEGIN PKCS7-----\n", "-----BEGIN PKCS7-----\r\n") };

		for (String text : texts)
		{
			try
			{
				generator.coSign(text.getBytes(), signerTwo());
				fail("CoSignFileException esperada");
			}
			catch (CoSignFileException e)
			{
				assertEquals("O documento não está no formato PKCS#7.", e.getMessage());
				assertTrue(e.getCause() instanceof PKCS7FormatException);
			}
		}
	}

	@Test
	public void failedFileSignLeavesOutputUntouched() throws Exception
	{
		File input = folder.newFile("doc.txt");
		File output = folder.newFile("doc.p7");
		Files.write(input.toPath(), DOCUMENT);
		Files.write(output.toPath(), "anterior".getBytes());

		try
		{
			generator.sign(input.getPath(), output.getPath(), props(resource("assinante1.p12"), "assinante1", "PKCS12", "errada"));
			fail("KeyStoreException esperada");
		}
		catch (KeyStoreException e)
		{
			// The existing output is neither truncated nor replaced when the key store fails.
			assertArrayEquals("anterior".getBytes(), Files.readAllBytes(output.toPath()));
		}
	}

	@Test
	public void failedFileWriteClosesTheOutput() throws Exception
	{
		File input = folder.newFile("doc.txt");
		File signed = folder.newFile("doc.p7");
		Files.write(input.toPath(), DOCUMENT);
		Files.write(signed.toPath(), generator.sign(DOCUMENT, signerOne()));
		// Counted after setup, so only descriptors left open by the failing calls can change it.
		int before = openFiles();

		// /dev/full abre, mas cada escrita falha com "No space left on device".
		try
		{
			generator.sign(input.getPath(), "/dev/full", signerOne());
			fail("IOException esperada");
		}
		catch (IOException e)
		{
			assertEquals(before, openFiles());
		}

		try
		{
			generator.coSign(signed.getPath(), "/dev/full", signerTwo());
			fail("IOException esperada");
		}
		catch (IOException e)
		{
			assertEquals(before, openFiles());
		}
	}
}
