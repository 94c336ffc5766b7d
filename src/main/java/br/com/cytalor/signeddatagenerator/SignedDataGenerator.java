package br.com.cytalor.signeddatagenerator;

import br.com.cytalor.signeddatagenerator.core.SignatureManager;
import br.com.cytalor.signeddatagenerator.exception.CoSignFileException;
import br.com.cytalor.signeddatagenerator.exception.SignFileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Ponto de Entrada para a geração de documentos assinados
 * 
 * Fornece métodos para assinar e co-assinar um arquivo/array de bytes
 * 
 */
public class SignedDataGenerator
{
	/**
	 * Registers Bouncy Castle here so that the "BC" lookups made while signing can find the
	 * provider.
	 */
	public SignedDataGenerator()
	{
		registerProvider();
	}

	/**
	 * Method sign
	 *
	 * @param bDocument          Bytes do documento a ser assinado
	 * @param props              Propriedades para assinatura
	 * @return byte[]            Bytes do documento assinado
	 * @throws SignFileException Erro ao tentar gerar a assinatura
	 * @throws KeyStoreException Erro ao tentar ler o keystore informado
	 */
	public byte[] sign(byte[] bDocument, Properties props) throws SignFileException, KeyStoreException
	{
		byte[] data = null;

		// Reads the keys "path", "password", "alias" and "type". A missing "path" gives null, and
		// new File(null) then throws NullPointerException.
		String path = props.getProperty("path");
		String passStore = props.getProperty("password");
		String alias = props.getProperty("alias");
		String keystoreType = props.getProperty("type");

		try
		{
			// The existence check runs first. Without it, a missing file would reach SignerData as
			// an IOException and be reported as an incorrect keystore password.
			checkKeyStoreExists(path);
			// The keystore provider name is fixed here. Only the keystore type comes from the
			// properties.
			SignatureManager manager = new SignatureManager(path, alias, "IBMJCE", passStore, keystoreType);
			data = manager.sign(bDocument);
		}
		catch (KeyStoreException e)
		{
			// Every keystore failure is replaced by this one message, including the path message
			// from checkKeyStoreExists, and the cause is not attached.
			throw new KeyStoreException("Erro ao ler o keystore.");
		}

		return data;
	}

	/**
	 * Method coSign
	 *
	 * @param bDocument            Bytes do documento assinado a ser co-assinado
	 * @param props                Propriedades para assinatura
	 * @return byte[]              Bytes do documento co-assinado
	 * @throws CoSignFileException Erro ao tentar gerar a co-assinatura
	 * @throws KeyStoreException   Erro ao tentar ler o keystore informado
	 */
	public byte[] coSign(byte[] bDocument, Properties props) throws CoSignFileException, KeyStoreException
	{
		byte[] data = null;

		String path = props.getProperty("path");
		String passStore = props.getProperty("password");
		String alias = props.getProperty("alias");
		String keystoreType = props.getProperty("type");

		try
		{
			checkKeyStoreExists(path);
			SignatureManager manager = new SignatureManager(path, alias, "IBMJCE", passStore, keystoreType);
			// bDocument must be the PEM text produced by sign or coSign, because coSign requires
			// the BEGIN/END PKCS7 markers.
			data = manager.coSign(bDocument);
		}
		catch (KeyStoreException e)
		{
			throw new KeyStoreException("Erro ao ler o keystore.");
		}

		return data;
	}

	/**
	 * Method sign<br>
	 *
	 * @param pathDocument       Caminho do arquivo que será assinado
	 * @param pathAssinado       Caminho destino do arquivo que foi assinado
	 * @param props              Propriedades para assinatura
	 * @throws SignFileException Erro ao tentar gerar assinatura
	 * @throws KeyStoreException Erro ao tentar ler o keystore
	 * @throws IOException       Erro ao tentar ler/salvar o arquivo que sera assinado.
	 */
	public void sign(String pathDocument, String pathAssinado, Properties props)
			throws SignFileException, KeyStoreException, IOException
	{
		File arqDocumento = new File(pathDocument);
		File arqAssinado = new File(pathAssinado);

		byte[] bDocument = readFile(arqDocumento);
		byte[] assinado = sign(bDocument, props);

		// The output file is opened only after signing succeeds, so a failed signature leaves any
		// existing file untouched. A successful run truncates and overwrites it.
		writeFile(arqAssinado, assinado);
	}

	/**
	 * Method coSign<br>
	 *
	 * @param pathDocument       Caminho do arquivo que será assinado
	 * @param pathAssinado       Caminho destino do arquivo que foi assinado
	 * @param props              Propriedades para assinatura
	 * @throws CoSignFileException Erro ao tentar gerar assinatura
	 * @throws KeyStoreException   Erro ao tentar ler o keystore
	 * @throws IOException         Erro ao tentar ler/salvar o arquivo que sera assinado.
	 */
	public void coSign(String pathDocument, String pathAssinado, Properties props)
			throws CoSignFileException, KeyStoreException, IOException
	{
		File arqDocumento = new File(pathDocument);
		File arqAssinado = new File(pathAssinado);

		byte[] bDocument = readFile(arqDocumento);
		byte[] assinado = coSign(bDocument, props);

		writeFile(arqAssinado, assinado);
	}


	/**
	 * Method checkKeyStoreExists<br>
	 *
	 * @param keyStorePath			Caminho do keystore
	 * @throws KeyStoreException	Erro na leitura do arquivo
	 */
	private static void checkKeyStoreExists(String keyStorePath) throws KeyStoreException
	{
		File keyStoreFile;

		if (!(keyStoreFile = new File(keyStorePath)).exists())
		{
			throw new KeyStoreException("Keystore não encontrado em: " + keyStoreFile.getPath());
		}
	}

	/**
	 * Method registerProvider<br>
	 */
	private static void registerProvider()
	{
		// addProvider ignores a provider whose name is already installed, so building many
		// instances does not stack copies. A new provider is appended at the lowest priority.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Method writeFile<br>
	 *
	 * @param arquivo           O arquivo que sera gravado
	 * @param assinado          Os bytes do documento assinado
	 * @throws IOException      Erro ao gravar o arquivo
	 */
	private static void writeFile(File arquivo, byte[] assinado) throws IOException
	{
		OutputStream out = new FileOutputStream(arquivo);

		try
		{
			out.write(assinado, 0, assinado.length);

			out.flush();
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Method readFile<br>
	 *
	 * @param arquivo           O arquivo que sera lido
	 * @return byte[]           O vetor de bytes do arquivo lido
	 * @throws IOException      Erro ao ler o arquivo
	 */
	private static byte[] readFile(File arquivo) throws IOException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		ByteArrayOutputStream baos = null;

		try
		{
			fis = new FileInputStream(arquivo);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();
			int count = 0;
			byte[] b = new byte[65535];
			bos = new BufferedOutputStream(baos);

			// Reads in chunks of up to 65535 bytes until read returns -1. An empty file yields an
			// empty array.
			while ((count = fis.read(b)) > 0)
			{
				bos.write(b, 0, count);
			}

			// The flush is required because bos keeps up to 8192 bytes buffered. Without it,
			// toByteArray could miss the tail of the file.
			bos.flush();

			return baos.toByteArray();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}

			if (bis != null)
			{
				bis.close();
			}

			if (baos != null)
			{
				baos.close();
			}

			if (bos != null)
			{
				bos.close();
			}
		}
	}
}
