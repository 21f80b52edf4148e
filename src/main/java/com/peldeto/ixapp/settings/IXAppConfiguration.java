package com.peldeto.ixapp.settings;

import java.util.HashMap;
import java.util.Map;

public class IXAppConfiguration {

    /**
     * Each constant is a section prefix plus the setting key. The map below uses ordinal() as the
     * value, so inserting, removing or reordering constants shifts the number of every later one.
     * Add new constants at the end.
     */
    public enum ConfigurationConstants {
        /**
         * Path: BI -> SET_FROM_SUPPORTSOFT
         */
        BI_SET_FROM_SUPPORTSOFT,

        /**
         * Path: BI -> COMMUNICATION_MEMO_A
         */
        BI_COMMUNICATION_MEMO_A,

        /**
         * Path: BI -> COMMUNICATION_MEMO_B
         */
        BI_COMMUNICATION_MEMO_B,

        /**
         * Path: BI -> NODE_NO
         */
        BI_NODE_NO,

        /**
         * Path: BI -> DEVICE_NAME
         */
        BI_DEVICE_NAME,

        /**
         * Path: BI -> LOCATION
         */
        BI_LOCATION,

        /**
         * Path: BI -> ADMIN_ID
         */
        BI_ADMIN_ID,

        /**
         * Path: BI -> ADMIN_PASS
         */
        BI_ADMIN_PASS,

        /**
         * Path: BI -> USER_ID
         */
        BI_USER_ID,

        /**
         * Path: BI -> USER_PASS
         */
        BI_USER_PASS,

        /**
         * Path: BI -> TIMEZONE
         */
        BI_TIMEZONE,

        /**
         * Path: BI -> NTP_USE_FLAG
         */
        BI_NTP_USE_FLAG,

        /**
         * Path: BI -> DATETIME
         */
        BI_DATETIME,

        /**
         * Path: NE -> SET_FROM_SUPPORTSOFT
         */
        NE_SET_FROM_SUPPORTSOFT,

        /**
         * Path: NE -> IP_VERSION
         */
        NE_IP_VERSION,

        /**
         * Path: NE -> ADDRESS_SET_METHOD
         */
        NE_ADDRESS_SET_METHOD,

        /**
         * Path: NE -> IPV4_SRC_ADDR
         */
        NE_IPV4_SRC_ADDR,

        /**
         * Path: NE -> SUBNET_MASK
         */
        NE_SUBNET_MASK,

        /**
         * Path: NE -> IPV4_DEFAULT_GATEWAY
         */
        NE_IPV4_DEFAULT_GATEWAY,

        /**
         * Path: NE -> IPV6_SRC_ADDR
         */
        NE_IPV6_SRC_ADDR,

        /**
         * Path: NE -> IPV6_DEFAULT_GATEWAY
         */
        NE_IPV6_DEFAULT_GATEWAY,

        /**
         * Path: NE -> IPV4_PRIMARY_DNS_ADDR
         */
        NE_IPV4_PRIMARY_DNS_ADDR,

        /**
         * Path: NE -> IPV6_PRIMARY_DNS_ADDR
         */
        NE_IPV6_PRIMARY_DNS_ADDR,

        /**
         * Path: NE -> IPV4_SECONDARY_DNS_ADDR
         */
        NE_IPV4_SECONDARY_DNS_ADDR,

        /**
         * Path: NE -> IPV6_SECONDARY_DNS_ADDR
         */
        NE_IPV6_SECONDARY_DNS_ADDR,

        /**
         * Path: NE -> AUDIO_RTP_START_PORT_1
         */
        NE_AUDIO_RTP_START_PORT_1,

        /**
         * Path: NE -> AUDIO_RTP_END_PORT_1
         */
        NE_AUDIO_RTP_END_PORT_1,

        /**
         * Path: NE -> VIDEO_RTP_START_PORT_1
         */
        NE_VIDEO_RTP_START_PORT_1,

        /**
         * Path: NE -> VIDEO_RTP_END_PORT_1
         */
        NE_VIDEO_RTP_END_PORT_1,

        /**
         * Path: NE -> SIP_SIGNALING_PORT
         */
        NE_SIP_SIGNALING_PORT,

        /**
         * Path: NE -> SIP_HEALTCH_CHECK_TIMER
         */
        NE_SIP_HEALTCH_CHECK_TIMER,

        /**
         * Path: NE -> MCAST_IPV4_ADDR
         */
        NE_MCAST_IPV4_ADDR,

        /**
         * Path: NE -> MCAST_IPV6_ADDR
         */
        NE_MCAST_IPV6_ADDR,

        /**
         * Path: NE -> VIDEO_1_ENCODER
         */
        NE_VIDEO_1_ENCODER,

        /**
         * Path: NE -> VIDEO_1_RESOLUTION
         */
        NE_VIDEO_1_RESOLUTION,

        /**
         * Path: NE -> VIDEO_1_JPEG_QUALTIY
         */
        NE_VIDEO_1_JPEG_QUALTIY,

        /**
         * Path: NE -> VIDEO_1_H264_QUALTIY
         */
        NE_VIDEO_1_H264_QUALTIY,

        /**
         * Path: NE -> VIDEO_1_I_PICTURE_INTERVAL
         */
        NE_VIDEO_1_I_PICTURE_INTERVAL,

        /**
         * Path: NE -> VIDEO_1_FRAMERATE
         */
        NE_VIDEO_1_FRAMERATE,

        /**
         * Path: NE -> VIDEO_1_BITRATE
         */
        NE_VIDEO_1_BITRATE,

        /**
         * Path: NE -> AUDIO_ENCODER
         */
        NE_AUDIO_ENCODER,

        /**
         * Path: NE -> RTP_SEND_INTERVAL
         */
        NE_RTP_SEND_INTERVAL,

        /**
         * Path: NE -> RTP_IDLE_NOTICE_TIMER
         */
        NE_RTP_IDLE_NOTICE_TIMER,

        /**
         * Path: NE -> PLAY_START_ACCUMELATION_PKT
         */
        NE_PLAY_START_ACCUMELATION_PKT,

        /**
         * Path: NE -> MAX_ACCUMULATION_PKT
         */
        NE_MAX_ACCUMULATION_PKT,

        /**
         * Path: SI -> SET_FROM_SUPPORTSOFT
         */
        SI_SET_FROM_SUPPORTSOFT,

        /**
         * Path: SI -> NODE_LOCATION
         */
        SI_NODE_LOCATION,

        /**
         * Path: SI -> ADDRESS_BOOK
         */
        SI_ADDRESS_BOOK,

        /**
         * Path: SI -> CALL_GROUP_INFO
         */
        SI_CALL_GROUP_INFO,

        /**
         * Path: SI -> UNI_SET_CALL_GROUP_ORG
         */
        SI_UNI_SET_CALL_GROUP_ORG,

         /**
         * Path: SI -> MULTI_CALL_GROUP_ORG
         */
        SI_MULTI_CALL_GROUP_ORG,

        /**
         * Path: CU -> SET_FROM_SUPPORTSOFT
         */
        CU_SET_FROM_SUPPORTSOFT,

        /**
         * Path: CA -> SET_FROM_SUPPORTSOFT
         */
        CA_SET_FROM_SUPPORTSOFT,

        /**
         * Path: CA -> RING_TIME
         */
        CA_RING_TIME,

        /**
         * Path: CA -> RING_COUNT
         */
        CA_RING_COUNT,

        /**
         * Path: CA -> RINGING_COUNT
         */
        CA_RINGING_COUNT,

        /**
         * Path: CA -> ALL_PAGING_DST
         */
        CA_ALL_PAGING_DST,

        /**
         * Path: FU -> SET_FROM_SUPPORTSOFT
         */
        FU_SET_FROM_SUPPORTSOFT,

        /**
         * Path: FU -> PAGING_NOTICE_TONE
         */
        FU_PAGING_NOTICE_TONE,

        /**
         * Path: FU -> PAGING_MAX
         */
        FU_PAGING_MAX,

        /**
         * Path: FU -> USE_SIF
         */
        FU_USE_SIF,

        /**
         * Path: TS -> SET_FROM_SUPPORTSOFT
         */
        TS_SET_FROM_SUPPORTSOFT,

        /**
         * Path: DS -> SET_FROM_SUPPORTSOFT
         */
        DS_SET_FROM_SUPPORTSOFT,

        /**
         * Path: DS -> MAX_CALL_TIME
         */
        DS_MAX_CALL_TIME,

        /**
         * Path: DS -> CONTINUOUS_PRESSTALK
         */
        DS_CONTINUOUS_PRESSTALK,

        /**
         * Path: DS -> MAX_MONITOR_TIME
         */
        DS_MAX_MONITOR_TIME,

        /**
         * Path: FU -> IP_UNLOCK_SET
         */
        FU_IP_UNLOCK_SET,

        /**
         * Path FU -> CALL_SOUND_TIME
         */
        FU_CALL_SOUND_TIME,
    }

    /**
     * Keyed by the exact constant name, so the spelling of each name is part of the lookup key.
     */
    Map<String, Integer> systemSettingsPairs;

    /**
     * The map is filled once here and stays fixed unless a caller changes it.
     */
    public IXAppConfiguration(){
        systemSettingsPairs = new HashMap<>();
        initSystemSettingMap();
    }

    /**
     * Returns the live map, so changes made by a caller affect this instance.
     */
    public Map<String, Integer> getSystemSettingsPairs() {
        return systemSettingsPairs;
    }

    /**
     * Enum toString() is the constant name here, e.g. BI_NODE_NO maps to 3 and
     * NE_SET_FROM_SUPPORTSOFT maps to 13.
     */
    private void initSystemSettingMap(){
        for (ConfigurationConstants item : ConfigurationConstants.values()){
            systemSettingsPairs.put(item.toString(), item.ordinal());
        }
    }
}
