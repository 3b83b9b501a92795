package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so state saved before a field existed still decodes; a field added
 * later needs a default too, or older stored data fails to load. Renaming a property changes its
 * serialized key, and the value stored under the old name is no longer read back. Nullable fields
 * default to null, so null and "never set" cannot be told apart.
 */
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    // 즐겨찾기 항목별 변경 시각.
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState> = emptyMap(),
    /** ON 일 때만 ID/PW 영속화. */
    val rememberMe: Boolean = false,
    /** 같은 기기에 보유하는 Xtream 프로필들. [activeProfileUsername] 가 가리키는 게 현재 활성. */
    val profiles: List<SavedCredentials> = emptyList(),
    /** 현재 활성 프로필 username. */
    val activeProfileUsername: String? = null,
    val parentalPinHash: String? = null,
    val onboardingSeen: Boolean = false,
    /** 부모 PIN 확인 후의 19+ 컨텐츠 잠금 해제 상태. */
    val adultRevealed: Boolean = false,
    /**
     * Kids-Mode 활성 여부 — 부모 PIN 으로 보호되는 자녀 보호 모드.
     * 허용 카테고리는 Live/Movies/Series 별도로 보관한다.
     */
    val kidsMode: Boolean = false,
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    /** 홈에 노출할 카테고리 id (Live/Movies/Series 별도). */
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    /** 마이 다운로드 영속화 — 앱 재시작 후에도 다운로드 항목 목록을 복원. */
    val downloads: List<DownloadedItem> = emptyList(),
    /** 큐 모드 — true 면 새 다운로드를 큐에 넣고 자동 시작 안 함 (수동 시작). */
    val downloadQueueMode: Boolean = false,
    /** 사용자가 선택한 테마 (예: "MidnightLime"). */
    val themeId: String = "MidnightLime",
    /** UI 스케일 — 1.0 표준. */
    val uiScale: Float = 1.0f,
    val language: String = "en",
    /** 사용자가 입력해 검증된 접근 PIN. */
    val enteredAccessPin: String? = null,
    /** 캐시된 접근 PIN. */
    val cachedAccessPin: String? = null,
    /** VOD 이어보기용 시청 진행도. */
    val watchProgress: List<WatchProgress> = emptyList(),
    /** 시청한 영화 URL 이력. */
    val watchedMovieUrls: List<String> = emptyList(),
    val watchedSeriesIds: List<Int> = emptyList(),
    /** 최근 검색어. */
    val searchHistory: List<String> = emptyList(),
    /** 플레이어 화면 비율 모드 (예: "FIT"). */
    val resizeMode: String = "FIT",
    /** 시리즈별 인트로 건너뛰기 값. */
    val introSkips: Map<Int, Long> = emptyMap(),
    /** 인트로 건너뛰기 기본 길이(초). */
    val introSkipSeconds: Int = 90,
    /** 기기 식별자. */
    val deviceId: String? = null,
    /** 마이그레이션 대기 중인 이전 deviceId. */
    val pendingDeviceIdMigration: String? = null,
    /** 업로드 채널 로그인용 코드. */
    val uploadCode: String? = null,
    /** 서버 발급 라이선스 키. */
    val licenseKey: String? = null,
    /** 최근 라이선스 검증 결과 상태. */
    val licenseStatus: String? = null,
    /** 서버가 보낸 안내 메시지. */
    val licenseMessage: String? = null,
    /** 서버가 알려준 차단 사유. */
    val licenseReason: String? = null,
    /** 서버가 마지막 검증에서 보낸 남은 일수. null 이면 미검증. */
    val licenseDaysLeft: Int? = null,
    /** 마지막 라이선스 검증 시각. */
    val licenseCheckedAt: Long? = null,
    /** 라이선스 서버가 알려준 브랜드 정보. */
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    /** 사용자가 직접 고른 포인트 컬러(#RRGGBB). null 이면 브랜드 컬러를 따름. */
    val userAccent: String? = null,
    /** 사용자가 고른 앱 아이콘 스킨. null 이면 기본 아이콘. */
    val appIconKey: String? = null,
    /** 소스별 콘텐츠 필터. */
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    /** 소스별 콘텐츠 시드 스냅샷. */
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    /** 마지막 시청 라이브 채널. */
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    /** 채널 번호. */
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    /** 채널 선택 시점의 카테고리 id. */
    val lastLiveCategoryId: String? = null,
    /** Live TV 진입 시 마지막 채널 자동 재생 여부. */
    val autoOpenLastChannel: Boolean = false,
    /** 앱 시작 시 Live TV 로 바로 진입할지 여부. */
    val startOnLiveTv: Boolean = true,
    /** 홈 스타일 (예: "modern"). */
    val homeStyle: String = "modern",
    /** 홈 스타일 선택 질문을 이미 했는지 여부. */
    val homeStyleAsked: Boolean = false,
    /** 홈에서 숨길 섹션 id 목록. */
    val hiddenHomeSections: List<String> = emptyList(),
    /** 마지막으로 사용한 기기 플레이리스트 id. */
    val lastDevicePlaylistId: String? = null,
    /** 마지막 기기 플레이리스트 카드 라벨. */
    val lastDevicePlaylistName: String = "",
    /** 마지막 기기 플레이리스트 PIN. null 이면 PIN 없음. */
    val lastDevicePlaylistPin: String? = null,
    /** 마지막 M3U URL. */
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    /** 팔로우 — 키별 메타데이터. */
    val follows: Map<String, Map<String, String>> = emptyMap(),
    /** 팔로우 대상별 최신 스냅샷. */
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    /** 팔로우 알림 인박스. */
    val followInbox: List<FollowAlert> = emptyList(),
    /** 자동 팔로우로 추가된 항목 (source -> uid 집합). */
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    /** 즐겨찾기 채널 자동 팔로우 여부. */
    val autoFollowFavorites: Boolean = false,
    /** 마지막으로 받은 브로드캐스트 id. */
    val lastBroadcastId: Long? = null,
    /** 사용자 알림 토글. */
    val notificationsEnabled: Boolean = true,
    /** 계정 동기화 동의 여부. null = 미질문. */
    val accountSyncConsent: Boolean? = null,
    /** 사용자가 입력한 연락처. null = 미입력. */
    val contactEmail: String? = null,
    /** 새 기능 안내를 마지막으로 알린 시각. */
    val whatsNewNotifiedAt: Long? = null,
    /** 리마인더용 사용자 키워드. */
    val reminderKeywords: List<String> = emptyList(),
    /** 리마인더 알림을 미리 보낼 시간(분). */
    val reminderLeadMinutes: Int = 10,
    val reminderTags: List<String> = emptyList(),
    val reminderSnoozes: List<String> = emptyList(),
    val reminderNote: String = "",
    val reminderAckAt: Long? = null,
    val reminderSentAt: Long? = null,
    val reminderDismissedAt: Long? = null,
    /** 예약된 리마인더 목록. */
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    /** 앱 공지 목록. */
    val notices: List<AppNotice> = emptyList(),
    /** 업데이트 공지를 마지막으로 표시한 버전. */
    val updateNoticeVersion: String = "",
    /** 교차설치 안내 배너의 "다시 보지 않기" 시각 — 있으면 배너 숨김. */
    val crossAppNoticeAt: Long? = null,
    /** "다른 디바이스서 계정 관리" 안내 배너의 "다시 보지 않기" 시각 — 있으면 배너 숨김. */
    val otherDevicesNoticeAt: Long? = null,
    /** "둘 다 로그인 동기화" 안내 배너의 "다시 보지 않기" 시각 — 있으면 배너 숨김. */
    val bothAppsNoticeAt: Long? = null,
)
