/*
 * Loads the RSA public and private key text from files under the install directory on first
 * request and keeps each in a field for later calls.
 */
package org.zaldaria.auth.service;

import org.zaldaria.common.Constants;
import org.zaldaria.common.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CryptoService {
    private static final Logger log = LoggerFactory.getLogger(CryptoService.class);

    @Value("${app.install-dir:}")
    public String appInstallDir;

    private String cachedPublicKey;
    private String cachedPrivateKey;

    public String getPublicKey() {
        // The lazy load has no locking, so concurrent first calls may each read the file. A null
        // result is not kept, so the next call retries the read.
        if (cachedPublicKey == null) {
            String publicKeyPath = Constants.PUBLIC_KEY_RSA;
            cachedPublicKey = FileUtil.getDataContent(appInstallDir, publicKeyPath);
        }

        return cachedPublicKey;
    }

    public String getPrivateKey() {
        if (cachedPrivateKey == null) {
            String privateKeyPath = Constants.PRIVATE_KEY_RSA;
            cachedPrivateKey = FileUtil.getDataContent(appInstallDir, privateKeyPath);
        }

        return cachedPrivateKey;
    }
}
