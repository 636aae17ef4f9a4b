// Stand-in for the Soma SDK's sign-in result: the access token and the user's profile.
package com.braranor.somasdk.login;

public class LoginResult {

    public static class AccessToken {
        private final String token;
        private final long expires;

        AccessToken(String token, long expires) {
            this.token = token;
            this.expires = expires;
        }

        public String getToken() {
            return token;
        }

        public long getExpires() {
            return expires;
        }
    }

    public static class UserInfo {
        private final String open_id;
        private final String name;
        private final String avatar;

        UserInfo(String open_id, String name, String avatar) {
            this.open_id = open_id;
            this.name = name;
            this.avatar = avatar;
        }

        public String getOpen_id() {
            return open_id;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    private final AccessToken accessToken;
    private final UserInfo userInfo;

    LoginResult(AccessToken accessToken, UserInfo userInfo) {
        this.accessToken = accessToken;
        this.userInfo = userInfo;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
