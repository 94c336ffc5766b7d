package br.com.cytalor.signeddatagenerator.example;

import br.com.cytalor.signeddatagenerator.SignedDataGenerator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Exemplo de uso da biblioteca
 * 
 * Assina ou co-assina um arquivo. Registra antes o stand-in do provider IBMJCE, como a JVM da IBM
 * já o tem instalado.
 * 
 */
public class Example
{
	/**
	 * Method main<br>
	 *
	 * @param args   sign|cosign &lt;arquivo de entrada&gt; &lt;arquivo de saída&gt; &lt;propriedades do keystore&gt;
	 */
	public static void main(String[] args)
	{
		if (args.length != 4 || !(args[0].equals("sign") || args[0].equals("cosign")))
		{
			System.err.println("Uso: sign|cosign <arquivo de entrada> <arquivo de saída> <propriedades do keystore>");
			System.exit(2);
		}

		Security.addProvider(new IBMJCE());

		try
		{
			// Chaves: path, password, alias e type (JKS ou PKCS12).
			Properties props = new Properties();
			InputStream in = new FileInputStream(args[3]);
			props.load(in);
			in.close();

			SignedDataGenerator generator = new SignedDataGenerator();

			if (args[0].equals("sign"))
			{
				generator.sign(args[1], args[2], props);
			}
			else
			{
				generator.coSign(args[1], args[2], props);
			}

			System.out.println(args[2]);
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
