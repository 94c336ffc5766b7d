package br.com.cytalor.signeddatagenerator.core;

import br.com.cytalor.signeddatagenerator.exception.CoSignFileException;
import br.com.cytalor.signeddatagenerator.exception.PKCS7FormatException;
import br.com.cytalor.signeddatagenerator.exception.SignFileException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Assinador de documentos em formato PKCS#7 utilizando a Bouncy Castle
 * 
 * Classe fachada para assinar e co-assinar documentos, fornecendo uma API para o usuário.
 * 
 */
public class SignatureManager
{
	private SignerData signerData;

	/**
	 * Constructor SignatureManager
	 *
	 * @param keyStorePath           Caminho do keystore que contém o certificado para assinar o documento.
	 * @param alias                  Alias do certificado
	 * @param provider               Nome do provider utilizado para leitura do keystore
	 * @param password               Password que acessa o store, e a chave privada do certificado.
	 * @param keyStoreType           Tipo do keystore ("PKCS12, "JKS")
	 * @throws KeyStoreException     Erro ao construir o signer data
	 */
	public SignatureManager(String keyStorePath, String alias, String provider, String password, String keyStoreType)
			throws KeyStoreException
	{
		File keyStoreFile = new File(keyStorePath);
		this.signerData = new SignerData(alias, provider, keyStoreFile, keyStoreType, password);
	}

	/**
	 * Method sign
	 *
	 * @param unsigned               Bytes do documento a ser assinado
	 * @return byte[]                Bytes do documento assinado
	 * @throws SignFileException     Erro ao tentar gerar a assinatura
	 * @throws KeyStoreException     Erro ao ler o keystore
	 */
	public byte[] sign(byte[] unsigned) throws SignFileException, KeyStoreException
	{
		try
		{
			CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();
			PrivateKey privateKey = this.signerData.getPrivateKey();
			X509Certificate certificate = this.signerData.getCertificate();
			CertStore storeCerts = this.signerData.getCertStore();

			// Adds the keystore key as a signer with a SHA-256 digest. The signer is identified by
			// its certificate.
			cmsSignedDataGenerator.addSigner(privateKey, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
			// Embeds the signer's whole certificate chain from the keystore so verifiers can build
			// the path.
			cmsSignedDataGenerator.addCertificatesAndCRLs(storeCerts);

			// true encapsulates the document inside the signature. coSign depends on this to
			// recover the content through getSignedContent.
			CMSSignedData signedData = cmsSignedDataGenerator.generate(new CMSProcessableByteArray(unsigned), true, "BC");

			return encodePem(signedData.getEncoded());
		}
		catch (KeyStoreException e)
		{
			throw new KeyStoreException("Erro ao abrir o keystore.");
		}
		catch (CertStoreException e)
		{
			throw new SignFileException("Erro ao inserir certificados no documento assinado.", e);
		}
		catch (NoSuchProviderException e)
		{
			throw new SignFileException("Erro ao inserir provider, verifique as politicas de segurança ou as dependências do pacote.",
					e);
		}
		catch (CMSException e)
		{
			throw new SignFileException("Erro ao gerar documento assinado.", e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new SignFileException("Erro ao gerar documento assinado: Algoritmo de assintura inválido.",e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SignFileException("Erro ao gerar documento assinado: Algoritmo de assintura desconhecido.",e);
		}
		catch (IOException e)
		{
			throw new SignFileException("Erro ao obter bytes do arquivo assinado.", e);
		}
	}

	/**
	 * Method coSign
	 *
	 * @param signed                Bytes do documento a ser assinado
	 * @return byte[]               Bytes do documento co-assinado
	 * @throws CoSignFileException  Erro ao tentar gerar a assinatura
	 * @throws KeyStoreException    Erro ao ler o keystore
	 */
	@SuppressWarnings("unchecked")
	public byte[] coSign(byte[] signed) throws CoSignFileException, KeyStoreException
	{
		try
		{
			// Throws PKCS7FormatException when either marker is missing, which is mapped to
			// CoSignFileException below.
			byte[] unsigned = decodePem(signed);
			CMSSignedDataGenerator signedGenerator = new CMSSignedDataGenerator();
			CMSSignedData cmsAssinado = new CMSSignedData(unsigned);
			SignerInformationStore store = cmsAssinado.getSignerInfos();
			CertStore certStoreOri = cmsAssinado.getCertificatesAndCRLs("Collection", "BC");

			PrivateKey privateKey = this.signerData.getPrivateKey();
			X509Certificate certificate = this.signerData.getCertificate();
			CertStore storeCerts = this.signerData.getCertStore();

			signedGenerator.addSigner(privateKey, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
			signedGenerator.addCertificatesAndCRLs(storeCerts);
			// The existing SignerInfos are copied as they are, not recomputed. They stay valid
			// only because the same content bytes are encapsulated again below.
			signedGenerator.addSigners(store);
			// Keeps the certificates of the earlier signers, which the new store would otherwise
			// lack.
			signedGenerator.addCertificatesAndCRLs(certStoreOri);

			CMSProcessable byteArray = cmsAssinado.getSignedContent();
			// The content is expected to be a byte[], the type CMSProcessableByteArray carries.
			unsigned = (byte[]) byteArray.getContent();

			CMSSignedData coSigned = signedGenerator.generate(new CMSProcessableByteArray(unsigned), true, "BC");

			return encodePem(coSigned.getEncoded());
		}
		catch (PKCS7FormatException e)
		{
			throw new CoSignFileException("O documento não está no formato PKCS#7.", e);
		}
		catch (KeyStoreException e)
		{
			throw new KeyStoreException("Erro ao abrir o keystore.");
		}
		catch (CertStoreException e)
		{
			throw new CoSignFileException("Erro ao inserir certificados no documento assinado.", e);
		}
		catch (NoSuchProviderException e)
		{
			throw new CoSignFileException("Erro ao inserir provider, verifique as politicas de segurança ou as dependências do pacote.", e);
		}
		catch (CMSException e)
		{
			throw new CoSignFileException("Erro ao gerar documento assinado.", e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new CoSignFileException("Erro ao gerar documento assinado: Algoritmo de assintura inválido.", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CoSignFileException("Erro ao gerar documento assinado: Algoritmo de assintura desconhecido.", e);
		}
		catch (IOException e)
		{
			throw new CoSignFileException("Erro ao obter bytes do arquivo assinado.", e);
		}
	}

	/**
	 * Method encodePem<br>
	 *
	 * Serializa o documento assinado em base-64
	 *
	 * @param bytes   Bytes do documento
	 * @return byte[] Bytes do documento serializado em base-64
	 */
	private static byte[] encodePem(byte[] bytes)
	{
		 // The MIME encoder breaks the Base64 into lines of at most 76 characters joined by a
		 // newline, and the final newline ends the last line, so the END marker starts its own
		 // line. For example, 100 bytes give lines of 76 and 60 characters.
		 Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] { '\n' });
		 String pemString = "-----BEGIN PKCS7-----\n" + encoder.encodeToString(bytes) + "\n-----END PKCS7-----";

		 // The markers and Base64 are ASCII only, so the default charset gives the same bytes in
		 // any ASCII-compatible encoding.
		 return pemString.getBytes();
	}

	/**
	 * Method decodePem<br>
	 *
	 * Deserializa o documento assinado em base-64
	 *
	 * @param bytes                 Bytes do documento serializado
	 * @return byte[]               Bytes do documento que esta serializado
	 * @throws PKCS7FormatException O documento não está no padrão PKCS#7
	 * @throws IOException          Erro ao tentar efetuar leitura do documento
	 */
	private static byte[] decodePem(byte[] bytes) throws PKCS7FormatException, IOException
	{
		Base64.Decoder decoder = Base64.getMimeDecoder();
		String strAssinado = new String(bytes);

		// The BEGIN marker must be followed by "\n" exactly. Text with "\r\n" after it is rejected
		// as not PKCS#7. The first END marker found ends the block.
		int beginMarker = strAssinado.indexOf("-----BEGIN PKCS7-----\n");
		int endIndex = strAssinado.indexOf("-----END PKCS7-----");

		if (beginMarker >= 0 && endIndex >= 0)
		{
			int beginIndex = beginMarker + "-----BEGIN PKCS7-----\n".length();
			// The MIME decoder accepts the line breaks that encodePem inserts.
			return decoder.decode(strAssinado.substring(beginIndex, endIndex));
		}
		else
		{
			throw new PKCS7FormatException();
		}
	}
}
