/*
 * Checks user credentials against an LDAP or Active Directory server, and looks up whether a user
 * exists and what attributes they have. Every call reads its connection settings afresh from the
 * system-settings table through getSetting, so a settings change applies on the next request.
 * authenticate is the entry point: it refuses when LDAP is off or the password is empty, then
 * takes the AD path, which uses raw JNDI contexts, or the standard path, which uses Spring LDAP's
 * LdapTemplate. Where a service account is used, its stored password is RSA-decrypted with the
 * private key from CryptoService before binding. Most failures are logged and become false or a
 * partial result rather than an exception.
 */
package org.zaldaria.auth.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.config.SecurityConfig;
import org.zaldaria.auth.model.SystemEntity;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.mapper.SystemSettingMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.stereotype.Service;

/**
 * LDAP authentication service
 * Supports both Standard LDAP and Active Directory
 * Configuration is read from the system settings
 */
@Service
public class LdapAuthService {

    private static final Logger log = LoggerFactory.getLogger(LdapAuthService.class);

    private final SecurityConfig securityConfig;
    private final SystemSettingMapper systemSettingMapper;
    private final CryptoService cryptoService;

    /**
     * Filled from the app.install-dir property, or an empty string when that property is not
     * defined.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    public LdapAuthService(SecurityConfig securityConfig, SystemSettingMapper systemSettingMapper, CryptoService cryptoService) {
        this.securityConfig = securityConfig;
        this.systemSettingMapper = systemSettingMapper;
        this.cryptoService = cryptoService;
    }

    /**
     * Get setting value from database, fallback to the given default value
     */
    private String getSetting(String key, String defaultValue) {
        // Falls back to the default only when there is no row or its value is null; a stored empty
        // string is returned as is, and the callers' isEmpty checks then treat it as unset.
        SystemEntity setting = systemSettingMapper.selectByKey(key);
        return setting != null && setting.getSetting_value() != null
                ? setting.getSetting_value() : defaultValue;
    }

    /**
     * Only "true" in any letter case, or "1", reads as true, so a stored "yes" or "on" counts as
     * false. A missing row yields the default, which is passed through as "true" or "false".
     */
    private boolean getBooleanSetting(String key, boolean defaultValue) {
        String val = getSetting(key, String.valueOf(defaultValue));
        return "true".equalsIgnoreCase(val) || "1".equals(val);
    }

    public boolean isEnabled() {
        return getBooleanSetting("ldap_enabled", false);
    }

    /**
     * When on, authenticate and doesUserExist take their Active Directory branches instead of the
     * standard LDAP ones.
     */
    public boolean isActiveDirectoryMode() {
        return getBooleanSetting("ldap_ad_enabled", false);
    }

    /**
     * Authenticate user against LDAP/AD
     */
    public boolean authenticate(String username, String password) {
        // With LDAP off, the method returns before reading any other LDAP setting.
        if (!isEnabled()) {
            log.debug("LDAP authentication is disabled");
            return false;
        }

        // An empty password would result in an unauthenticated bind that servers accept
        if (StringUtils.isEmpty(password)) {
            // isEmpty also treats a null password as empty, so null is rejected here too.
            return false;
        }

        try {
            if (isActiveDirectoryMode()) {
                return authenticateActiveDirectory(extractUsername(username), password);
            } else {
                return authenticateStandardLdap(username, password);
            }
        } catch (Exception e) {
            // Exceptions from either path end here, logged with their stack trace, and the login
            // is refused.
            log.error("LDAP authentication failed for user: {}", username, e);
            return false;
        }
    }

    /**
     * Active Directory Authentication
     */
    private boolean authenticateActiveDirectory(String username, String password) throws Exception {
        String domain = getSetting("ldap_ad_domain", "");
        String url = getSetting("ldap_ad_url", "");
        String serviceDn = getSetting("ldap_user_dn", "");
        String encryptPwd = getSetting("ldap_password", "");
        String searchBase = getSetting("ldap_user_search_base", "");
        // The default filter matches the AD logon name; every "{0}" in the configured filter is
        // later replaced by the encoded user name.
        String searchFilter = getSetting("ldap_user_search_filter", "(sAMAccountName={0})");

        log.info("AD auth attempt for: {}", username);

        // The domain is required here even though only the constructed-UPN branch below reads it.
        if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(url)) {
            log.error("Active Directory domain or URL not configured");
            return false;
        }

        String userDn = null;

        String privateKey = cryptoService.getPrivateKey();
        // The service password is decrypted before deciding how to find the user; if it comes back
        // empty, the constructed-UPN branch is used even when ldap_user_dn is set.
        String servicePw = Utilities.rsaDecrypt(encryptPwd, privateKey);

        if (StringUtils.isNotEmpty(serviceDn) && StringUtils.isNotEmpty(servicePw)) {
            log.info("Using Service Account to search for user DN");
            try {
                // filterEncode escapes filter special characters such as '*', '(' and ')', so the
                // user name can only match as a literal value.
                String formattedFilter = searchFilter.replace("{0}", LdapEncoder.filterEncode(username));
                LdapContext ctx = createLdapContext(url, serviceDn, servicePw);

                try {
                    // The search runs with the service account's rights, and the full DN of the
                    // first match is what the user bind below uses.
                    userDn = searchUserDn(ctx, searchBase, formattedFilter);
                    if (userDn == null) {
                        log.warn("User not found in AD: {}", username);
                        return false;
                    }
                    log.info("User found, DN: {}", userDn);
                } finally {
                    // Runs on the not-found return and on exceptions as well, so the service
                    // context is always closed.
                    if (ctx != null) {
                        ctx.close();
                    }
                }
            } catch (Exception e) {
                // Any service bind or search failure, including wrong service credentials, refuses
                // the login rather than falling back to the constructed UPN.
                log.error("Service Account bind/search failed: {}", e.getMessage());
                return false;
            }
        } else {
            // Fall back to a constructed UPN when no service account is configured
            userDn = username.contains("@") ? username : username + "@" + domain;
            log.info("No Service Account configured, using constructed UPN: {}", userDn);
        }

        try {
            // The credential check itself: constructing the context performs a simple bind as the
            // user with their password. The context is closed at once because nothing else is done
            // with it.
            LdapContext userCtx = createLdapContext(url, userDn, password);
            userCtx.close();
            log.info("AD authentication successful for user: {}", username);
            return true;
        } catch (AuthenticationException e) {
            // AuthenticationException means the server rejected the DN or password, while other
            // errors such as timeouts are logged as errors; both cases return false below.
            log.warn("Authentication failed for user {}: Invalid credentials", username);
        } catch (Exception e) {
            log.error("Authentication error for user {}: {}", username, e.getMessage());
        }

        return false;
    }

    /**
     * The InitialLdapContext constructor binds immediately, so wrong credentials raise
     * AuthenticationException from this method rather than on a later call.
     */
    private LdapContext createLdapContext(String url, String principal, String credentials) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credentials);
        // Connect and read timeouts of 5000 ms each make an unreachable or slow server fail the
        // call within seconds instead of blocking the login thread.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        // Referrals returned by the server are chased automatically instead of surfacing as
        // referral exceptions.
        env.put(Context.REFERRAL, "follow");

        return new InitialLdapContext(env, null);
    }

    /**
     * Returns the absolute DN of the first entry matching the filter anywhere under searchBase, or
     * null when nothing matches.
     */
    private String searchUserDn(LdapContext ctx, String searchBase, String filter) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // An empty attribute list asks the server for no attributes, since only the entry's name
        // is needed.
        controls.setReturningAttributes(new String[]{});
        controls.setCountLimit(1); // Optimization: stop after finding one
        String base = (searchBase != null) ? searchBase : "";

        NamingEnumeration<SearchResult> results =
                ctx.search(base, filter, controls);

        try {
            if (results.hasMore()) {
                SearchResult result = results.next();
                // getNameInNamespace gives the full DN, not one relative to the search base, which
                // the caller needs for binding.
                return result.getNameInNamespace();
            }
            return null;
        } finally {
            results.close();
        }
    }

    /**
     * Standard LDAP Authentication
     */
    private boolean authenticateStandardLdap(String username, String password) {
        // Unlike the AD path, this reads ldap_url and ldap_base and keeps the full user name, '@'
        // part included.
        String url = getSetting("ldap_url", "");
        String base = getSetting("ldap_base", "");
        String userDn = getSetting("ldap_user_dn", "");
        String encryptPwd = getSetting("ldap_password", "");
        String searchBase = getSetting("ldap_user_search_base", "");
        String searchFilter = getSetting("ldap_user_search_filter", "(sAMAccountName={0})");

        if (StringUtils.isEmpty(url)) {
            log.error("LDAP URL not configured");
            return false;
        }

        try {
            // A new context source is built on each call. afterPropertiesSet must come after every
            // setter so the URL, base and credentials are all applied.
            LdapContextSource contextSource = new LdapContextSource();
            contextSource.setUrl(url);
            contextSource.setBase(base);

            // Service credentials are set only when a bind DN is configured.
            if (StringUtils.isNotEmpty(userDn)) {
                String privateKey = cryptoService.getPrivateKey();
                String userPw = Utilities.rsaDecrypt(encryptPwd, privateKey);

                contextSource.setUserDn(userDn);
                contextSource.setPassword(userPw);
            }

            contextSource.afterPropertiesSet();

            LdapTemplate ldapTemplate = new LdapTemplate(contextSource);

            // LdapTemplate searches with the service context, then binds as the found entry with
            // the given password; the result is true only when an entry matches and that bind
            // succeeds. searchBase is resolved relative to ldap_base set above.
            boolean authenticated = ldapTemplate.authenticate(
                    searchBase,
                    searchFilter.replace("{0}", LdapEncoder.filterEncode(username)),
                    password
            );

            if (authenticated) {
                log.info("LDAP authentication successful for user: {}", username);
            }

            return authenticated;

        } catch (Exception e) {
            // Connection errors and failed binds that surface as exceptions are logged at warn
            // level and refuse the login.
            log.warn("LDAP authentication failed for user {}: {}", username, e.getMessage());
            return false;
        }
    }

    /**
     * Get user attributes from LDAP
     */
    public Map<String, String> getUserAttributes(String username) {
        // "username" is always present, even on the two early returns below, which skip the email
        // fallback at the end.
        Map<String, String> attributes = new HashMap<>();
        attributes.put("username", username);

        if (!isEnabled()) {
            return attributes;
        }

        try {
            String url = getSetting("ldap_url", "");
            String adUrl = getSetting("ldap_ad_url", "");
            // The AD URL is used whenever it is set, whatever ldap_ad_enabled says, and the lookup
            // goes through LdapTemplate in both modes. The name is searched as given, without the
            // '@' stripping that authenticate applies.
            String finalUrl = StringUtils.isNotEmpty(adUrl) ? adUrl : url;
            String base = getSetting("ldap_base", "");
            String userDn = getSetting("ldap_user_dn", "");
            String encryptPwd = getSetting("ldap_password", "");
            String searchBase = getSetting("ldap_user_search_base", "");
            String searchFilter = getSetting("ldap_user_search_filter", "(sAMAccountName={0})");

            if (StringUtils.isEmpty(finalUrl)) {
                return attributes;
            }

            LdapContextSource contextSource = new LdapContextSource();
            contextSource.setUrl(finalUrl);
            contextSource.setBase(base);

            if (StringUtils.isNotEmpty(userDn)) {
                String privateKey = cryptoService.getPrivateKey();
                String userPw = Utilities.rsaDecrypt(encryptPwd, privateKey);

                contextSource.setUserDn(userDn);
                contextSource.setPassword(userPw);
            }

            contextSource.afterPropertiesSet();

            LdapTemplate ldapTemplate = new LdapTemplate(contextSource);

            String filter = searchFilter.replace("{0}", LdapEncoder.filterEncode(username));

            // Each matching entry writes into the same map, so with several matches the last
            // entry's values win. Only the first value of each attribute is kept, and the mapper
            // returns null because results flow through the map rather than the returned list.
            ldapTemplate.search(searchBase, filter, (AttributesMapper<Map<String, String>>) attrs -> {
                if (attrs.get("mail") != null)
                    attributes.put("email", attrs.get("mail").get().toString());
                if (attrs.get("displayName") != null)
                    attributes.put("displayName", attrs.get("displayName").get().toString());
                if (attrs.get("sAMAccountName") != null)
                    attributes.put("sAMAccountName", attrs.get("sAMAccountName").get().toString());
                if (attrs.get("userPrincipalName") != null)
                    attributes.put("userPrincipalName", attrs.get("userPrincipalName").get().toString());
                return null;
            });

        } catch (Exception e) {
            // A failed lookup keeps whatever attributes were already collected and still goes on
            // to the email fallback.
            log.warn("Failed to get LDAP attributes for user {}: {}", username, e.getMessage());
        }

        // Default Email fallback logic
        if (!attributes.containsKey("email")) {
            String domain = getSetting("ldap_ad_domain", "");
            if (StringUtils.isNotEmpty(domain)) {
                attributes.put("email", username + "@" + domain);
            } else {
                attributes.put("email", username);
            }
        }
        return attributes;
    }

    /**
     * Check if user exists in LDAP/AD
     */
    public boolean doesUserExist(String username) {
        if (!isEnabled()) {
            return false;
        }

        try {
            // Existence in AD can be checked only through a service account, because there is no
            // UPN fallback here. The name is searched unchanged.
            if (isActiveDirectoryMode()) {
                // Use Service Account to check existence
                String serviceDn = getSetting("ldap_user_dn", "");
                String encryptPwd = getSetting("ldap_password", "");
                String adUrl = getSetting("ldap_ad_url", "");
                String searchBase = getSetting("ldap_user_search_base", "");
                String searchFilter = getSetting("ldap_user_search_filter", "(sAMAccountName={0})");

                String privateKey = cryptoService.getPrivateKey();
                String servicePw = Utilities.rsaDecrypt(encryptPwd, privateKey);

                if (StringUtils.isNotEmpty(serviceDn) && StringUtils.isNotEmpty(servicePw)) {
                    LdapContext ctx = null;
                    try {
                        ctx = createLdapContext(adUrl, serviceDn, servicePw);
                        String filter = searchFilter.replace("{0}", LdapEncoder.filterEncode(username));
                        String dn = searchUserDn(ctx, searchBase, filter);
                        // A non-null DN means at least one entry matched the filter.
                        return dn != null;

                    } catch (Exception e) {
                        // A bind or search error is logged, the context is still closed, and
                        // control falls through to the warning and false below.
                        log.error("LDAP authentication failed. ", e);
                    } finally {
                        if (ctx != null) {
                            ctx.close();
                        }
                    }
                }
                log.warn("Cannot verify user existence in AD without configured Service Account");
                return false;
            } else {
                // Check in standard LDAP
                String url = getSetting("ldap_url", "");
                String base = getSetting("ldap_base", "");
                String userDn = getSetting("ldap_user_dn", "");
                String encryptPwd = getSetting("ldap_password", "");
                String searchBase = getSetting("ldap_user_search_base", "");
                String searchFilter = getSetting("ldap_user_search_filter", "(sAMAccountName={0})");

                // No URL means the user cannot be found.
                if (StringUtils.isEmpty(url)) return false;

                LdapContextSource contextSource = new LdapContextSource();
                contextSource.setUrl(url);
                contextSource.setBase(base);
                if (StringUtils.isNotEmpty(userDn)) {
                    String privateKey = cryptoService.getPrivateKey();
                    String userPw = Utilities.rsaDecrypt(encryptPwd, privateKey);
                    contextSource.setUserDn(userDn);
                    contextSource.setPassword(userPw);
                }
                contextSource.afterPropertiesSet();

                LdapTemplate ldapTemplate = new LdapTemplate(contextSource);

                String filter = searchFilter.replace("{0}", LdapEncoder.filterEncode(username));

                try {
                    // Each match maps to a placeholder string, so the list size equals the match
                    // count, and any match means the user exists.
                    List<String> results = ldapTemplate.search(
                            searchBase, filter, (AttributesMapper<String>) attrs -> "found");
                    return !results.isEmpty();
                } catch (Exception e) {
                    log.error("Error searching LDAP user existence: {}", e.getMessage());
                }
                // Reached only when the search threw; that error is logged above.
                return false;
            }
        } catch (Exception e) {
            // Covers failures outside the inner try blocks, such as password decryption or
            // building the context source.
            log.error("Error checking user existence: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Test LDAP Connection with provided configuration
     */
    public boolean testConnection(Map<String, String> config) {
        try {
            // The mode flag follows the same rule as getBooleanSetting, "true" in any case or "1",
            // and a missing key means standard mode.
            boolean adMode = "true".equalsIgnoreCase(config.getOrDefault("ldap_ad_enabled", "false"))
                    || "1".equals(config.getOrDefault("ldap_ad_enabled", "0"));

            // The URL is chosen by mode, unlike getUserAttributes, which prefers the AD URL
            // whenever one is set.
            String url = adMode ? config.get("ldap_ad_url") : config.get("ldap_url");
            String base = config.get("ldap_base");
            String userDn = config.get("ldap_user_dn");
            String encryptPwd = config.get("ldap_password"); // Encrypted

            if (StringUtils.isEmpty(url)) {
                log.warn("Test connection failed: URL is empty");
                return false;
            }

            String privateKey = cryptoService.getPrivateKey();
            // The map's password is expected in the same RSA-encrypted form as the stored
            // ldap_password.
            String password = Utilities.rsaDecrypt(encryptPwd, privateKey);

            if (adMode) {
                // In AD mode the test is a simple bind with the given DN and password; a failed
                // bind throws and reaches the catch, which returns false.
                LdapContext ctx = createLdapContext(url, userDn, password);
                if (ctx != null) {
                    ctx.close();
                    return true;
                }
                return false;
            } else {
                // Unlike authenticateStandardLdap, the DN and password are set even when empty.
                // getReadOnlyContext opens a context with them, so a bad URL or credentials throw
                // into the catch below.
                LdapContextSource contextSource = new LdapContextSource();
                contextSource.setUrl(url);
                contextSource.setBase(base);
                contextSource.setUserDn(userDn);
                contextSource.setPassword(password);
                contextSource.afterPropertiesSet();

                LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
                // Try a simple operation to verify connection
                ldapTemplate.getContextSource().getReadOnlyContext().close();
                return true;
            }
        } catch (Exception e) {
            log.error("Test connection failed: {}", e.getMessage());
            return false;
        }
    }

    private String extractUsername(String email) {
        if (email == null) return "";
        int atIndex = email.indexOf('@');
        return atIndex > 0 ? email.substring(0, atIndex) : email;
    }
}
