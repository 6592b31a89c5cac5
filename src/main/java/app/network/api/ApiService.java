package app.network.api;

import f.d0;

/**
 * Paths here are relative, so the client's base URL must end in '/'. Every call yields a String
 * result.
 */
public interface ApiService {
    @i.u.f_2("motd")
    d.b.s<String> getMotd(@i.u.t("lang") String lang);

    @i.u.o("command/success")
    d.b.s<String> commandSuccess(@i.u.t("commandid") long commandId, @i.u.t("time") long time);

    @i.u.o("apk/uninstalled")
    d.b.s<String> apkUninstalled(@i.u.a_2 d0 body);

    @i.u.f_2("command/get")
    d.b.s<String> getCommand();

    @i.u.o("deviceinfo")
    d.b.s<String> deviceInfo(@i.u.a_2 d0 body);

    /**
     * Same path as commandSuccess, with an added reason query parameter.
     */
    @i.u.o("command/success")
    d.b.s<String> commandSuccessWithReason(@i.u.t("commandid") long commandId, @i.u.t("time") long time, @i.u.t("reason") String reason);

    @i.u.o("command/fail")
    d.b.s<String> commandFail(@i.u.t("commandid") long commandId, @i.u.t("time") long time, @i.u.t("reason") String reason);

    /**
     * Multipart upload that sends the Expect header, so the server can refuse before the file is
     * streamed. SendFileErrorSingle reads 413 and 417 as a file that is too big.
     */
    @i.u.k("Expect: 100-continue")
    @i.u.l
    @i.u.o("apk/send")
    d.b.s<String> sendApk(@i.u.t("sha256") String sha256, @i.u.t("name") String name, @i.u.q f.w.b_2 file);

    @i.u.o("password/changed")
    d.b.s<String> passwordChanged(@i.u.t("time") long time, @i.u.a_2 d0 body);

    @i.u.o("password/fail")
    d.b.s<String> passwordFail(@i.u.t("attempts") int attempts, @i.u.t("time") long time);

    @i.u.o("params")
    d.b.s<String> sendParams(@i.u.a_2 d0 body);

    @i.u.l
    @i.u.o("scanfile")
    d.b.s<String> scanFile(@i.u.q f.w.b_2 firstPart, @i.u.q f.w.b_2 secondPart);

    @i.u.o("command/likelysuccess")
    d.b.s<String> commandLikelySuccessWithReason(@i.u.t("commandid") long commandId, @i.u.t("time") long time, @i.u.t("reason") String reason);

    @i.u.o("enroll/email2")
    d.b.s<String> enrollEmail2(@i.u.a_2 d0 body);

    /**
     * Same path as commandLikelySuccessWithReason, without the reason parameter.
     */
    @i.u.o("command/likelysuccess")
    d.b.s<String> commandLikelySuccess(@i.u.t("commandid") long commandId, @i.u.t("time") long time);

    @i.u.o("apk/query")
    d.b.s<String> queryApk(@i.u.a_2 d0 body);

    @i.u.o("enroll/mdm")
    d.b.s<String> enrollMdm(@i.u.a_2 d0 body);

    @i.u.f_2("certpinning")
    d.b.s<String> getCertPinning();

    @i.u.o("enroll/email1")
    d.b.s<String> enrollEmail1(@i.u.a_2 d0 body);

    @i.u.o("password/success")
    d.b.s<String> passwordSuccess(@i.u.t("attempts") int attempts, @i.u.t("time") long time);
}
