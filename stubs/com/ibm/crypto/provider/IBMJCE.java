/*
 * Stand-in do provider "IBMJCE" que a JVM da IBM instala por conta própria. Serve só para testes
 * e para o exemplo numa JVM sem esse provider: entrega os tipos de keystore JKS e PKCS12 às
 * implementações do próprio JDK (provider "SUN"), sem lógica de keystore própria.
 */
package com.ibm.crypto.provider;

import java.security.Provider;
import java.security.Security;

/**
 * Provider IBMJCE (stand-in)
 * 
 */
public class IBMJCE extends Provider
{
	private static final long serialVersionUID = 1L;

	/**
	 * Construtor IBMJCE<br>
	 *
	 * Registra os tipos JKS e PKCS12 com as classes que o provider "SUN" do JDK usa para eles.
	 */
	public IBMJCE()
	{
		super("IBMJCE", 1.0, "Stand-in do provider IBMJCE da JVM da IBM (keystores JKS e PKCS12 do JDK)");

		Provider jdk = Security.getProvider("SUN");

		put("KeyStore.JKS", jdk.getService("KeyStore", "JKS").getClassName());
		put("KeyStore.PKCS12", jdk.getService("KeyStore", "PKCS12").getClassName());
	}
}
