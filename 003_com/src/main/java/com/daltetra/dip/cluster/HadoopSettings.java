/*
 * Holds the Hadoop settings: a Kerberos login flag, a principal, a keytab path, and two lists of
 * cluster properties. Copying deep-copies both lists. Encryption and decryption rewrite, in place,
 * the values of extraConf entries marked secret, using a secret-access context scoped to the
 * "hadoop" cluster and to the property key.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

public class HadoopSettings {
	public boolean kerberosLoginEnabled;
	public String dssPrincipal;
	public String dssKeytabPath;
	public ClusterPropertyList extraConf = new ClusterPropertyList();
	public ClusterPropertyList validationKernelsExtraEnv = new ClusterPropertyList();

	public HadoopSettings() {
		super();
	}
	
	/**
	 * The two property lists are copied through their own deepCopy, so changing the copy's
	 * properties leaves the source's untouched.
	 */
	public HadoopSettings(HadoopSettings hadoopSettings) {
		this.kerberosLoginEnabled = hadoopSettings.kerberosLoginEnabled;
		this.dssPrincipal = hadoopSettings.dssPrincipal;
		this.dssKeytabPath = hadoopSettings.dssKeytabPath;
		this.extraConf = hadoopSettings.extraConf.deepCopy();
		this.validationKernelsExtraEnv = hadoopSettings.validationKernelsExtraEnv.deepCopy();
	}
	
	public HadoopSettings deepCopy() {
		return new HadoopSettings(this);
	}

	/**
	 * Only extraConf is processed: validationKernelsExtraEnv and properties not marked secret keep
	 * their values. The value is replaced by whatever the crypto service returns.
	 */
	public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
		for (ClusterProperty property : extraConf) {
			if (property.secret) {
				DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forEncryption().authCtx(authCtx).cluster("hadoop").field(property.key).build();
				property.value = cryptoService.encryptIfNotEncryptedOrEmpty(ctx, property.value);
			}
		}
	}

	public void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
		for (ClusterProperty property : extraConf) {
			if (property.secret) {
				// Decryption requests hidden secret visibility and uses the same cluster and field
				// scope as encryption.
				DKUSecretAccessCtx ctx = DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).cluster("hadoop").field(property.key).build();
				property.value = cryptoService.decryptIfEncrypted(ctx, property.value);
			}
		}
	}
}
