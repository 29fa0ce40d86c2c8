/*
 * Holds three first-install settings as plain fields: two int flags and the profile JSON kept as
 * one string. Nothing here reads, parses or stores them anywhere.
 */
package com.example.mmode;

/**
 * 初始化类，用于初始化第一次安装时，全局变量的初始化调整
 * 1、第一次登录的标示（IsFirstLogin）
 * 2、字典是否拷贝标识(IsDictCopied)
 * 3、profile的json总串字符串（ProfileString)
 */
public class InitData {
    /**
     * Both flags are ints that default to 0 until set. This class gives no meaning to any other
     * value.
     */
    private int isFirstLogin;
    private int isDictCopied;
    private String profileString;

    public InitData() {
    }

    public int getIsFirstLogin() {
        return isFirstLogin;
    }

    public void setIsFirstLogin(int isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }

    public int getIsDictCopied() {
        return isDictCopied;
    }

    public void setIsDictCopied(int isDictCopied) {
        this.isDictCopied = isDictCopied;
    }

    public String getProfileString() {
        return profileString;
    }

    public void setProfileString(String profileString) {
        this.profileString = profileString;
    }
}
