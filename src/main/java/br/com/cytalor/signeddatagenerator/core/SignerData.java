package br.com.cytalor.signeddatagenerator.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Dados do assinador para assinatura e co-assinatura
 * 
 */
public class SignerData
{
	public static final String KEY_STORE_JKS = "JKS";
	private String alias;
	private String type;
	private KeyStore keyStore;
	private String password;

	/**
	 * Construtor SignerData<br>
	 *
	 * @param alias                  Alias do signatário (garante o acesso ao certificado no keystore)
	 * @param provider               Provider para leitura do keyStore
	 * @param keyStoreFile           Keystore que guarda o certificado assinado
	 * @param type                   Extensão do keystore. ("JKS" ou "PKCS12")
	 * @param password               Senha da chave privada e do keystore.
	 * @throws KeyStoreException Não foi possível construir o SignerData.
	 */
	public SignerData(String alias, String provider, File keyStoreFile, String type, String password)
			throws KeyStoreException
	{
		try
		{
			// Registers "BC" here too, because getCertStore needs it even when SignedDataGenerator
			// was not used. Registering it again is ignored.
			Security.addProvider(new BouncyCastleProvider());
			InputStream storeStream = new FileInputStream(keyStoreFile);

			try
			{
				this.alias = alias;
				// The provider argument applies only to loading the keystore. CertStore always uses
				// "BC".
				this.keyStore = KeyStore.getInstance(type, provider);
				// The same password opens the store and, in getPrivateKey, the key entry. Entries
				// protected by a different key password cannot be used.
				this.keyStore.load(storeStream, password.toCharArray());
				this.type = type;
				this.password = password;
			}
			finally
			{
				storeStream.close();
			}
		}
		catch (NoSuchProviderException e)
		{
			throw new KeyStoreException("Provider não encontrado");
		}
		catch (KeyStoreException e)
		{
			throw new KeyStoreException("Tipo de keystore não suportado.");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new KeyStoreException("O algoritmo usado na verificação da integridade do keystore não foi encontrado.");
		}
		catch (IOException e)
		{
			// IOException also covers a malformed file and a file that cannot be opened.
			// All of these are reported as an incorrect password.
			throw new KeyStoreException("Senha do keystore incorreta.");
		}
		catch (CertificateException e)
		{
			throw new KeyStoreException("Erro ao carregar o certificado do keystore.");
		}
	}

	/**
	 * Method getAlias
	 * Retorna o alias do certificado
	 * 
	 * @return	O valor de um alias
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * Retorna o Keystore contendo o Certificado e Chave privada para assinatura
	 * 
	 * @return	O KeyStore
	 */
	public KeyStore getKeyStore()
	{
		return keyStore;
	}

	/**
	 * Retorna a extensão do KeyStore
	 * 
	 * @return	String do tipo do keystore - PKCS12/JKS
	 */
	public String getKeyStoreType()
	{
		return type;
	}

	/**
	 * Retorna a senha do KeyStore
	 * 
	 * @return	A senha do KeyStore
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Retorna a chave privada do certificado
	 * 
	 * @return	A Chave presente no keystore e com o alias correspondente
	 */
	public PrivateKey getPrivateKey()
	{
		PrivateKey privateKey = null;

		try
		{
			// Returns null when the alias is absent or is not a key entry. Any exception,
			// including a failed cast or wrong password, also yields null.
			privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		}
		catch (Exception e)
		{
			return null;
		}

		return privateKey;
	}

	/**
	 * Retorna o certificado do keystore
	 * 
	 * @return	certificado presente no keystore com um determinado alias
	 * @throws KeyStoreException	Caso nao possa ler o keystore
	 */
	public X509Certificate getCertificate() throws KeyStoreException
	{
		// Returns null when the alias is absent.
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	/**
	 * Retorna a cadeia de certificados do keystore
	 * 
	 * @return	A cadeia de certificados do keystore
	 * @throws KeyStoreException	Caso nao possa ler o keystore
	 */
	public Certificate[] getChain() throws KeyStoreException
	{
		return keyStore.getCertificateChain(alias);
	}

	/**
	 * Retorna um certificado de uma cadeia de certificados de um determinado alias
	 * 
	 * @param index	Indice do certificado na cadeia 
	 * @return	O certificado
	 * @throws KeyStoreException	Caso nao possa ler o keystore
	 */
	public Certificate getCertificateInChain(int index) throws KeyStoreException
	{
		// The chain lists the signer's own certificate first, so index 0 is the signer. An index
		// past the end throws ArrayIndexOutOfBoundsException.
		return getChain()[index];
	}

	/**
	 * Retorna a CertStore da cadeia de certificados de um certificado com alias
	 * 
	 * @return	A cadeia de certificados
	 * @throws InvalidAlgorithmParameterException	Caso os parametros da CertStore sejam invalidos
	 * @throws NoSuchAlgorithmException	Caso a biblioteca nao possua o algoritmo
	 * @throws KeyStoreException	Caso nao possa ler o keystore
	 * @throws NoSuchProviderException	Caso o provider nao seja encontrado
	 */
	public CertStore getCertStore() throws InvalidAlgorithmParameterException,
											NoSuchAlgorithmException,
											NoSuchProviderException,
											KeyStoreException
	{
		List certList = getCertificateList();
		// "Collection" wraps the in-memory list for addCertificatesAndCRLs.
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
	}

	/**
	 * Retorna a lista de certificados
	 * 
	 * @return	Lista de certificados
	 * @throws KeyStoreException	Caso nao possa ler o keystore
	 */
	@SuppressWarnings("unchecked")
	private List getCertificateList() throws KeyStoreException
	{
		// Only private key entries have a chain, so the alias must name one. Otherwise certs is
		// null.
		Certificate[] certs = keyStore.getCertificateChain(alias);
		List certificateList = new ArrayList(certs.length);

		for (int i = 0; i < certs.length; i++)
		{
			certificateList.add(certs[i]);
		}

		return certificateList;
	}
}
