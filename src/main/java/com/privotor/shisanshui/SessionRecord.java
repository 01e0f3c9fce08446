package com.privotor.shisanshui;

final class SessionRecord {
    final int version;
    final String refreshToken;
    final String userId;
    final String nickname;
    final String lastRoomCode;

    SessionRecord(int version, String refreshToken, String userId,
                  String nickname, String lastRoomCode) {
        // Only version 1 passes; the token must be 16 to 4096 printable non-space ASCII
        // characters, and a room code, when present, exactly six digits.
        if (version != 1 ||
            refreshToken == null ||
            refreshToken.length() < 16 ||
            refreshToken.length() > 4096 ||
            refreshToken.chars().anyMatch(c -> c <= 0x20 || c >= 0x7f) ||
            userId == null ||
            !userId.matches("[A-Za-z0-9_-]{1,128}") ||
            nickname == null ||
            nickname.isEmpty() ||
            nickname.length() > 80 ||
            nickname.chars().anyMatch(Character::isISOControl) ||
            (lastRoomCode != null && !lastRoomCode.matches("[0-9]{6}"))) {
            throw new IllegalArgumentException("Invalid session record");
        }
        this.version = version;
        this.refreshToken = refreshToken;
        this.userId = userId;
        this.nickname = nickname;
        this.lastRoomCode = lastRoomCode;
    }
}
