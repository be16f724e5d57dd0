/*
 * Serves the /api/auth endpoints that set up the auth database, hand out captchas, issue JWTs and
 * change a logged-in user's password. Both login routes pass into doLogin, which loads the stored
 * account, checks the password through LDAP or bcrypt, grants authorities and builds the token
 * response. Failed logins and failed password changes share one in-memory cache keyed by username.
 * handleFailedAttempt raises the count and sets a lock at ten failures, a successful login clears
 * the entry, and the login and reset paths read the lock before anything else. Setup must run the
 * SQL script, then the default roles, then the first user.
 */
package org.zaldaria.auth.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.zaldaria.auth.config.AuthDbConfiguration;
import org.zaldaria.auth.handler.IGrantAuthorityHandler;
import org.zaldaria.auth.model.ApiSchema.AuthResponse;
import org.zaldaria.auth.model.ApiSchema.HeaderRequest;
import org.zaldaria.auth.model.AuthInfo;
import org.zaldaria.auth.model.AuthUser;
import org.zaldaria.auth.model.LoginAttempt;
import org.zaldaria.auth.model.LoginInfo;
import org.zaldaria.auth.model.ResetPassword;
import org.zaldaria.auth.model.Role;
import org.zaldaria.auth.model.User;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.auth.model.UserRegistration;
import org.zaldaria.auth.service.AuthUserService;
import org.zaldaria.auth.service.CaptchaService;
import org.zaldaria.auth.service.CryptoService;
import org.zaldaria.auth.service.LdapAuthService;
import org.zaldaria.auth.service.PermissionService;
import org.zaldaria.auth.service.RoleService;
import org.zaldaria.auth.service.UserRoleRelationShipService;
import org.zaldaria.auth.service.UserService;
import org.zaldaria.auth.utils.JWTUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.dynamic.datasource.MultipleDataSource;
import org.zaldaria.common.utils.DataSourceUtils;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.js.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Responses wrap a Mono around the result built by buildSuccessResult or buildFailedResult from
 * ControllerBase, placed inside a ResponseEntity that carries the HTTP status. Several failure
 * paths send HTTP 500 while the body carries code 403.
 */
@Tag(name = "授权接口类", description = "用于身份授权验证")
@RestController
@RequestMapping("/api/auth")
public class UserController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(UserController.class);
    private final AuthUserService authUserService;
    private final BCryptPasswordEncoder bCryptPasswordEncoder;
    private final JWTUtils jwtUtil;
    private final IGrantAuthorityHandler authorityHandler;
    private final UserService userService;
    private final AuthDbConfiguration authDbConfiguration;
    private final UserRoleRelationShipService userRoleRelationShipService;
    private final RoleService roleService;
    private final PermissionService permissionService;
    private final MultipleDataSource multipleDataSource;
    private final PlatformTransactionManager transactionManager;
    private final CaptchaService captchaService;
    private final LdapAuthService ldapAuthService;
    private final CryptoService cryptoService;

    /**
     * The default after the colon is empty, and initializeSqlScript treats an empty value as "not
     * configured" and throws.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;

    /**
     * Holds failure counters per username. Every compute in handleFailedAttempt rewrites the entry
     * and restarts its 11-minute expiry, so a ten-minute lock ends before the entry is dropped.
     * With more than 1000 names, entries can be evicted early, which removes their counters and
     * locks.
     */
    private final Cache<String, LoginAttempt> loginCache = Caffeine.newBuilder()
            .expireAfterWrite(11, TimeUnit.MINUTES)
            .maximumSize(1000)
            .build();

    @Hidden
    @RequestMapping(value = "/initialize", method = RequestMethod.GET)
    public ResponseEntity<Mono<Object>> initialized() {
        // Reports true once at least one user row exists, so a client can decide whether to show
        // the setup screen.
        boolean value;
        try {
            value = this.userService.count() > 0;
        } catch (Exception ex) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(value)));
    }

    @Hidden
    @RequestMapping(value = "/initialize", method = RequestMethod.POST)
    @DynamicDataSource(value = "auth")
    @Transactional
    public ResponseEntity<Mono<Object>> initializeAuth(@RequestBody UserRegistration userRegistrationObject) {
        try {
            // The && stops evaluation when the table is missing, so count() is only queried once
            // the table exists. If the table exists but has no rows, setup runs again.
            if (this.authUserService.isTableExist("public", "cl_auth_user") > 0 && this.userService.count() > 0) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Is initialized.")));
            }
            // The order matters. The script creates the tables, initializeRoles fills roles 1 and
            // 2, and only then can registerUser insert the user and link it to the USER role.
            this.initializeSqlScript();
            this.initializeRoles();
            UserEntity userEntity = this.registerUser(userRegistrationObject, "account");
            // registerUser has already linked the first user to USER, so this call adds ADMIN on
            // top.
            this.userRoleRelationShipService.addRelationShip(userEntity.getId(), "ADMIN");
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("initializeAuth error", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }
    
    @RequestMapping(value = "/captcha", method = RequestMethod.GET)
    public ResponseEntity<Mono<Object>> verifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No-cache headers make each GET produce a new captcha instead of a cached one. The client
        // later sends the returned data back to login as captchaId and captcha.
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        Map<String, String> data = captchaService.generateCaptcha();
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(data)));
    }

    /**
     * 注册接口
     * @param userRegistrationObject 用户注册模型
     * @return Mono<Object>
     */
    @Hidden
    public ResponseEntity<Mono<Object>> processRegister(@RequestBody UserRegistration userRegistrationObject) {
        // Registers with login type "email" and turns any failure, such as a duplicate name, into
        // HTTP 500 with the exception message. The method has no request mapping of its own.
        try {
            this.registerUser(userRegistrationObject, "email");
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Token发放
     * @param auth auth
     * @return response
     */
    @Operation(
            summary = "获取授权Token",
            description = "获取授权Access_token及有效期",
            requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    content = { @Content(schema = @Schema(implementation = AuthInfo.class)) }
            ),
            responses = @ApiResponse(
                    responseCode = "200",
                    headers = @Header(name = "access_token", description = "请求Token",
                            schema = @Schema(implementation = HeaderRequest.class)
                    ),
                    content = { @Content(mediaType = "application/json",
                            schema = @Schema(implementation = AuthResponse.class))
                    }
            ))
    @RequestMapping(value = "/token", method = RequestMethod.POST)
    public ResponseEntity<Mono<Object>> getToken(@RequestBody AuthInfo auth) {
        try {
            // A missing field returns right away, before the lock cache is read and without
            // counting a failure.
            if (StringUtils.isEmpty(auth.getUsername()) || StringUtils.isEmpty(auth.getPassword())) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(403, "Invalid username or password.")));
            }
            LoginInfo user = new LoginInfo();
            user.setUsername(auth.getUsername());
            user.setPassword(auth.getPassword());

            // Unlike login, this route checks no captcha, does not RSA-decrypt, and always names
            // ten minutes in its lock message.
            LoginAttempt attempt = loginCache.getIfPresent(user.getUsername());
            if (attempt != null && attempt.isLocked()) {
                long remainTime = attempt.getLockExpireTime() - System.currentTimeMillis();
                log.error("账户锁定 - 用户名:{} remainTime:{}", user.getUsername(), remainTime);
                throw new Exception("Account locked, please try again in 10 minutes.");
            }

            // Any exception, including the lock, ends in the same generic message. A caller
            // therefore cannot tell a locked account from a wrong password.
            return doLogin(user);
        } catch (Exception e) {
            log.error("Failed to obtain token.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(403, "Failed to obtain token.")));
        }
    }

    @Hidden
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public ResponseEntity<Mono<Object>> login(@RequestBody LoginInfo user) {
        try {
            if (StringUtils.isEmpty(user.getUsername()) || StringUtils.isEmpty(user.getPassword())) {
                throw new Exception("Invalid username or password.");
            }

            // The lock is checked before the captcha and the password, so a locked name spends no
            // captcha and adds no failure.
            LoginAttempt attempt = loginCache.getIfPresent(user.getUsername());
            if (attempt != null && attempt.isLocked()) {
                long remainTime = attempt.getLockExpireTime() - System.currentTimeMillis();
                // Converts the remaining milliseconds to whole minutes, rounding up. For example,
                // 90,000 ms gives 1.5 and then 2, and 30,000 ms gives 1. The clamp to 1 keeps the
                // message from saying 0 minutes when the remainder is zero or negative.
                double times = Math.ceil(remainTime / 60.0 / 1000.0);
                if (times < 1.0) {
                    times = 1.0;
                }
                log.error("账户锁定 - 用户名:{} remainTime:{}", user.getUsername(), times);
                throw new Exception(String.format("Account locked, please try again in %.0f minutes.", times));
            }
            String captcha = user.getCaptcha();
            // A captcha is checked only when the name already has a cache entry, either because
            // the entry requires one or because the client sent one. A first-time name with no
            // entry skips it, even if a captcha was supplied.
            if (attempt != null && (attempt.requireCaptcha() || StringUtils.isNotEmpty(captcha))) {
                String captchaId = user.getCaptchaId();
                if (StringUtils.isEmpty(captchaId) || StringUtils.isEmpty(captcha)) {
                    throw new Exception("Invalid verification code.");
                }
                boolean isValid = captchaService.verifyCaptcha(captchaId, captcha);
                if (!isValid) {
                    throw new Exception("Invalid verification code.");
                }
            }
            String password = user.getPassword();
            String privateKey = cryptoService.getPrivateKey();
            // The client sends the password RSA-encrypted when a private key is configured, so it
            // is decrypted before doLogin compares it. With a blank key the password is used as
            // sent.
            if (StringUtils.isNotBlank(privateKey)) {
                user.setPassword(Utilities.rsaDecrypt(password, privateKey));
            }
            return doLogin(user);
        } catch (Exception e) {
            log.error("Failed to obtain login.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(403, e.getMessage())));
        }
    }
    
    /**
     * The email test runs first, then the phone test, and any other string counts as a plain
     * account name. The result is compared with the account's allowed types in doLogin.
     */
    public String identifyLoginType(String credential) {
        if (Utils.getInstance().isEmail(credential)) {
            return "email";
        } else if (Utils.getInstance().isPhoneNumber(credential)) {
            return "telephone";
        }
        return "account";
    }

    /**
     * Splits on ";" only, so pieces keep any surrounding spaces and must match loginType exactly.
     * Duplicates collapse in the set. Null or blank input gives an empty set, which allows no
     * login type.
     */
    public Set<String> parseLoginTypes(String typeStr) {
        if (typeStr == null || typeStr.trim().isEmpty()) {
            return new HashSet<>();
        }
        String[] types = typeStr.split(";");
        return new HashSet<>(Arrays.asList(types));
    }

    /**
     * Every exception thrown inside, from a missing user to a token error, is counted as a failed
     * attempt. It is then rethrown as a new Exception that keeps only the message.
     */
    private ResponseEntity<Mono<Object>> doLogin(LoginInfo user) throws Exception {
        try {
            // The login type comes from the shape of the submitted name and is checked against
            // what the stored account allows. For example, with the default "account;email", an
            // email-shaped name gives "email" and passes, while a phone-number name gives
            // "telephone" and is rejected.
            String loginType = identifyLoginType(user.getUsername());
            AuthUser userDetails = authUserService.getByName(user.getUsername());
            if (Objects.isNull(userDetails)) {
                throw new Exception("Invalid username or password.");
            }
            if (userDetails.getEnable() == 0) {
                throw new Exception("This account has been disabled.");
            }
            UserEntity userInfo = userService.getUserByOpenId(userDetails.getOpenid());
            if (Objects.isNull(userInfo)) {
                throw new Exception("The account is disabled or invalid.");
            }
            // A null type falls back to "account", so such users can log in only with a plain
            // name.
            String userType = StringUtils.defaultString(userInfo.getType(), "account");
            Set<String> supportedTypes = parseLoginTypes(userType);
            log.info("loginType :{}, supportedTypes: {}", loginType, supportedTypes);

            User returnUser;
            // An LDAP account is tested before the type check, because its type string parses to
            // {"ldap"}, which would never contain loginType. Its password is verified by the
            // directory, and the bcrypt hash is not consulted.
            if (Utilities.equalsIgnoreCase(userInfo.getType(), "ldap")) {
                if (ldapAuthService.authenticate(user.getUsername(), user.getPassword())) {
                    returnUser = authorityHandler.grantAuthority(userDetails, userService);
                    if (CollectionUtils.isEmpty(returnUser.getAuthorities()) || !"1".equals(returnUser.getActive())) {
                        throw new Exception("No permission or deactivate.");
                    }
                    // A successful login removes the counter, so earlier failures no longer count
                    // toward a lock or a captcha.
                    loginCache.invalidate(user.getUsername());
                    Map<String, Object> values = new HashMap<>();
                    String token = jwtUtil.generateToken(returnUser);
                    values.put("success", true);
                    values.put("access_token", token);
                    values.put("expiration", jwtUtil.getExpirationTime());
                    values.put("expired_at", jwtUtil.getExpirationDateFromToken(token).getTime());
                    return ResponseEntity.status(HttpStatus.OK).body(Mono.just(values));
                } else {
                    throw new Exception("Invalid username or password.");
                }
            } else if (!supportedTypes.contains(loginType)) {
                log.error("该账号不支持 {} 方式登录. [{}].", loginType, user.getUsername());
                throw new Exception("The account or passwords doesn't match.");
            }

            // 验证密码
            if (!bCryptPasswordEncoder.matches(user.getPassword(), userDetails.getPassword())) {
                throw new Exception("Invalid username or password.");
            }

            // A correct password is not enough: the user also needs at least one authority and an
            // active flag of exactly "1".
            returnUser = authorityHandler.grantAuthority(userDetails, userService);
            if (CollectionUtils.isEmpty(returnUser.getAuthorities()) || !"1".equals(returnUser.getActive())) {
                throw new Exception("No permission or deactivate.");
            }
            loginCache.invalidate(user.getUsername());
            Map<String, Object> values = new HashMap<>();
            String token = jwtUtil.generateToken(returnUser);
            values.put("success", true);
            values.put("access_token", token);
            values.put("expiration", jwtUtil.getExpirationTime());
            values.put("expired_at", jwtUtil.getExpirationDateFromToken(token).getTime());
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(values));
        } catch (Exception e) {
            // Runs before the rethrow so the failure is recorded even though the caller only sees
            // the message.
            handleFailedAttempt(user.getUsername());
            throw new Exception(e.getMessage());
        }
    }

    /**
     * compute on the map view updates the count atomically, so parallel failures for one name do
     * not lose increments. A first failure stores a count of 1 with lock time 0.
     */
    private void handleFailedAttempt(String username) {
        loginCache.asMap().compute(username, (k, v) -> {
            if (v == null) {
                return new LoginAttempt(1, 0L, System.currentTimeMillis());
            }
            int newAttempts = v.getFailedAttempts() + 1;
            // At ten or more failures the lock is set to now plus ten minutes. For example, nine
            // stored failures plus this one give 10, which locks the name. Otherwise the earlier
            // lock time is kept. Because the count never drops while the entry lives, each further
            // failure after a lock expires sets a new lock.
            long lockTime = newAttempts >= 10 ? 
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10) : 
                v.getLockExpireTime();
            return new LoginAttempt(newAttempts, lockTime, System.currentTimeMillis());
        });
    }
    
    @Hidden
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    public ResponseEntity<Mono<Object>> logout() {
        // Only acknowledges the call. Nothing on the server changes, so an issued token stays
        // valid until it expires.
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(true));
    }

    @Hidden
    @PreAuthorize("hasAuthority('USER')")
    @RequestMapping(value = "/resetPassword", method = RequestMethod.POST)
    public Mono<Object> reset(@RequestBody ResetPassword resetPassword) {
        // The account is looked up by the submitted username, while account comes from the current
        // login, so the two openids must match.
        AuthUser userDetails = authUserService.getByName(resetPassword.getUsername());
        UserEntity account = userService.getCurrentUser();
        // only the logged-in account's own password is reset, and failed tries count as failed logins
        if (userDetails != null && account != null && userDetails.getOpenid().equals(account.getOpenid())) {
            // A mismatched confirmation is rejected before the lock and old-password checks, and
            // it does not count as a failure.
            if (!resetPassword.getNewPassword().equals(resetPassword.getReNewPassword())) {
                return Mono.error(new Exception("The new password does not match."));
            }
            // The same cache as login is used, so a name locked by failed logins cannot change its
            // password either, and the reverse holds.
            LoginAttempt attempt = loginCache.getIfPresent(resetPassword.getUsername());
            if (attempt != null && attempt.isLocked()) {
                return Mono.error(new Exception("Account locked, please try again in 10 minutes."));
            }
            // The old password must match the stored hash. The new one is bcrypt-encoded and
            // written by openid, and only the openid and password are set on the update object.
            if (this.bCryptPasswordEncoder.matches(resetPassword.getPassword(), userDetails.getPassword())) {
                AuthUser user = new AuthUser();
                user.setOpenid(userDetails.getOpenid());
                user.setPassword(this.bCryptPasswordEncoder.encode(resetPassword.getNewPassword()));
                authUserService.updatePasswordByOpenid(user);
                Map<String, Object> values = new HashMap<>();
                values.put("success", true);
                return Mono.just(values);
            } else {
                // A wrong old password adds to the login failure counter under the submitted
                // username. The error message is only the status text.
                handleFailedAttempt(resetPassword.getUsername());
                return Mono.error(new Exception(HttpStatus.INTERNAL_SERVER_ERROR.toString()));
            }
        } else {
            return Mono.error(new Exception(HttpStatus.INTERNAL_SERVER_ERROR.toString()));
        }
    }

    private UserEntity registerUser(UserRegistration userRegistrationObject, String type) {
        AuthUser user = new AuthUser();
        // The duplicate check uses the name as submitted, before an email is cut to its local part
        // below.
        if (this.authUserService.getByName(userRegistrationObject.getUsername()) != null) {
            throw new RuntimeException("The user name has exist.");
        }
        String username = userRegistrationObject.getUsername();
        String email = username;
        // For an email, only the part before "@" becomes the username and openid. For example,
        // "jane@host" is stored as "jane". The passed registration object is changed in place.
        if (Utils.getInstance().isEmail(username)) {
            username = StringUtils.substringBefore(username, "@");
            userRegistrationObject.setUsername(username);
        }
        user.setUsername(userRegistrationObject.getUsername());
        user.setPassword(this.bCryptPasswordEncoder.encode(userRegistrationObject.getPassword()));
        user.setEnable(1);
        user.setType(type);
        // The openid is set to the username. doLogin later finds the profile through this openid.
        user.setOpenid(userRegistrationObject.getUsername());
        authUserService.insert(user);

        UserEntity userEntity = new UserEntity();
        userEntity.setOpenid(userRegistrationObject.getUsername());
        // email keeps the full submitted string, even when it was not an email.
        userEntity.setEmail(email);
        userEntity.setNickname(userRegistrationObject.getUsername());
        // Every new profile allows account and email logins, whatever type was passed for the auth
        // record.
        userEntity.setType("account;email");
        userEntity.setActive("1");
        userService.insert(userEntity);
        // The role link uses the id read from userEntity after insert.
        this.userRoleRelationShipService.addRelationShip(userEntity.getId(), "USER");
        return userEntity;
    }

    public void initializeSqlScript() throws Exception {
        long start = System.currentTimeMillis();
        log.info(String.format("initialize sql script. install-dir %s.", this.appInstallDir));
        // Without an install directory nothing runs and an exception is thrown, which
        // initializeAuth turns into a 500.
        if (StringUtils.isNotEmpty(this.appInstallDir)) {
            // The script path is fixed relative to the install directory:
            // config/sql/init-script.sql.
            File initDbFile = Path.of(this.appInstallDir, "config", "sql", "init-script.sql").toFile();
            if (initDbFile.exists() && initDbFile.canRead()) {
                String sqlText = Files.readString(initDbFile.toPath(), StandardCharsets.UTF_8);
                try {
                    // The script runs against the "auth" data source with the given transaction
                    // manager. Any failure is rethrown unchecked with the cause attached, and the
                    // elapsed time is logged only on success.
                    DataSourceUtils.executeSqlScript(transactionManager, this.multipleDataSource, "auth", sqlText);
                } catch (Exception ex) {
                    throw new RuntimeException("SQL script execution failed, transaction rolled back.", ex);
                }
            } else {
                throw new Exception("Fails to init script database. It's unable to read the database script.");
            }
            long end = System.currentTimeMillis();
            log.info(String.format("Upgrade system script. Use times %sms.", end - start));
        } else {
            throw new Exception("The initialization file directory is not configured.");
        }
    }
    
    private void initializeRoles() {
        // Role ids 1 and 2 are fixed, and each role is created only when its id is absent, so a
        // second run creates no duplicates. Permissions are saved only together with a newly
        // created role, so an existing role never gets entries added here.
        if (this.roleService.getById(1) == null) {
            Role adminRole = new Role();
            adminRole.setId(1);
            adminRole.setName("ADMIN");
            adminRole.setDisplayName("ADMIN");
            this.roleService.save(adminRole);
            // 管理员权限
            permissionService.save(adminRole.getId(), "ADMIN_ALL");
            permissionService.save(adminRole.getId(), "ANONYMOUS");
            permissionService.save(adminRole.getId(), "ANONYMOUS_ALL");
            permissionService.save(adminRole.getId(), "USER_READ");
            permissionService.save(adminRole.getId(), "USER_WRITE");
            permissionService.save(adminRole.getId(), "ROLE_READ");
            permissionService.save(adminRole.getId(), "ROLE_WRITE");
        }

        // The names ADMIN and USER are the same strings that registerUser and initializeAuth pass
        // to addRelationShip.
        if (this.roleService.getById(2) == null) {
            Role userRole = new Role();
            userRole.setId(2);
            userRole.setName("USER");
            userRole.setDisplayName("USER");
            this.roleService.save(userRole);
            // 用户权限
            permissionService.save(userRole.getId(), "ANONYMOUS");
            permissionService.save(userRole.getId(), "ANONYMOUS_ALL");
            permissionService.save(userRole.getId(), "USER_CURRENT");
            permissionService.save(userRole.getId(), "CURRENT_USER_CREATE");
            permissionService.save(userRole.getId(), "SETTING_READ");
            permissionService.save(userRole.getId(), "MESSAGE_READ");
            permissionService.save(userRole.getId(), "BASIC");
            permissionService.save(userRole.getId(), "BASIC_ALL");
        }
    }

    /**
     * The single constructor receives every collaborator from Spring and assigns them to final
     * fields.
     */
    public UserController(
            final AuthUserService authUserService, 
            final BCryptPasswordEncoder bCryptPasswordEncoder,
            final JWTUtils jwtUtil, 
            final IGrantAuthorityHandler authorityHandler, 
            final UserService userService,
            final AuthDbConfiguration authDbConfiguration, 
            final UserRoleRelationShipService userRoleRelationShipService, 
            final RoleService roleService,
            final PermissionService permissionService,
            final MultipleDataSource multipleDataSource, 
            final PlatformTransactionManager transactionManager, 
            final CaptchaService captchaService,
            final LdapAuthService ldapAuthService,
            final CryptoService cryptoService) {
        this.authUserService = authUserService;
        this.bCryptPasswordEncoder = bCryptPasswordEncoder;
        this.jwtUtil = jwtUtil;
        this.authorityHandler = authorityHandler;
        this.userService = userService;
        this.authDbConfiguration = authDbConfiguration;
        this.userRoleRelationShipService = userRoleRelationShipService;
        this.roleService = roleService;
        this.permissionService = permissionService;
        this.multipleDataSource = multipleDataSource;
        this.transactionManager = transactionManager;
        this.captchaService = captchaService;
        this.ldapAuthService = ldapAuthService;
        this.cryptoService = cryptoService;
    }
}
