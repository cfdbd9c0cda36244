/*
 * Turns a record map into flattened string parameters in two forms. getQueryParam keeps every
 * entry and replaces each list of sub-maps with a list of "type_value" strings, choosing the
 * builder by the list's key. getSubmitParam keeps only non-empty values and turns scalars into
 * strings. It folds each supported list into one comma-joined string and lifts a primary card
 * number, ID card and contact into their own keys. Both first pass the input through
 * MPIUtil.toUpperCase. A missing type code falls back to MPIUtil.getDefaultTypeCode in the query
 * form, while the submit form drops such entries.
 */
package com.dallavan.mpi.solr;

import com.dallavan.mpi.util.MPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;
import wl.zs.utils.TypeValueUtil;

public class QueryParamBuild {
    /**
     * The copy is written while the original is iterated, so replacing values never disturbs the
     * loop. A list under a key that normalizeParams does not know ends up as null in the result,
     * not as the original list.
     */
    public static Map<String, Object> getQueryParam(Map<String, Object> data) {
        MPIUtil.toUpperCase(data);
        Map<String, Object> map = new HashMap<String, Object>(data);
        for (String key : data.keySet()) {
            Object obj = data.get(key);
            if (obj instanceof List<?>) {
                map.put(key, normalizeParams(key, (List<Map<String, Object>>) obj));
            }
        }
        return map;
    }

    /**
     * Chooses the builder by exact, case-sensitive key. Each builder returns one "type_value"
     * string per kept entry, in input order, and an unknown key gives null.
     */
    public static List<String> normalizeParams(String name, List<Map<String, Object>> data) {
        if (name.equals("addresses")) {
            return normalizeAddress(data);
        } else if (name.equals("cards")) {
            return normalizeCard(data);
        } else if (name.equals("certificates")) {
            return normalizeCertificate(data);
        } else if (name.equals("contacts")) {
            return normalizeContact(data);
        } else if (name.equals("contactWays")) {
            return normalizeContactWay(data);
        } else if (name.equals("localInfos")) {
            return normalizeLocalInfo(data);
        } else {
            return null;
        }
    }

    /**
     * Every entry yields a string, with no skip for a missing address. An empty addressTypeCode
     * uses the default code for "address".
     */
    private static List<String> normalizeAddress(List<Map<String, Object>> addresses) {
        List<String> list = new ArrayList<String>(addresses.size());
        for (Map<String, Object> address : addresses) {
            String addr = (String) address.get("address");
            String addrTypeCode = (String) (address.get("addressTypeCode"));
            if (StringUtils.isEmpty(addrTypeCode)) {
                addrTypeCode = MPIUtil.getDefaultTypeCode("address");
            }
            list.add(addrTypeCode + "_" + addr);
        }
        return list;
    }

    private static List<String> normalizeCard(List<Map<String, Object>> cards) {
        List<String> list = new ArrayList<String>(cards.size());
        for (Map<String, Object> card : cards) {
            // Entries without a number are dropped. The number may be any object, since it is read
            // through toString and upper-cased, so type "01" with number "ab12" gives "01_AB12".
            if (card.get("cardNo") == null) {
                continue;
            }
            String cardNo = card.get("cardNo").toString().toUpperCase();
            String cardTypeCode = (String) (card.get("cardTypeCode"));
            if (StringUtils.isEmpty(cardTypeCode)) {
                cardTypeCode = MPIUtil.getDefaultTypeCode("cardNo");
            }
            list.add(cardTypeCode + "_" + cardNo);
        }
        return list;
    }

    private static List<String> normalizeCertificate(List<Map<String, Object>> certificates) {
        List<String> list = new ArrayList<String>(certificates.size());
        for (Map<String, Object> certificate : certificates) {
            String certificateNo = (String) (certificate.get("certificateNo"));
            // Entries without a number are skipped. The number is upper-cased before joining, and
            // a blank type falls back to the "idCard" default.
            if (certificateNo == null) {
                continue;
            }
            String certificateTypeCode = (String) (certificate.get("certificateTypeCode"));
            if (StringUtils.isEmpty(certificateTypeCode)) {
                certificateTypeCode = MPIUtil.getDefaultTypeCode("idCard");
            }
            list.add(new StringBuilder(String.valueOf(certificateTypeCode)).append("_")
                .append(certificateNo.toUpperCase()).toString());
        }
        return list;
    }

    private static List<String> normalizeLocalInfo(List<Map<String, Object>> localInfos) {
        List<String> list = new ArrayList<String>(localInfos.size());
        for (Map<String, Object> localInfo : localInfos) {
            String localId = (String) (localInfo.get("localId"));
            String sourceId = (String) (localInfo.get("sourceId"));
            // The source comes first, so sourceId "S1" and localId "42" give "S1_42". No entry is
            // skipped.
            list.add(sourceId + "_" + localId);
        }
        return list;
    }

    /**
     * Contacts are keyed by their certificate number and certificate type. The "contact" default
     * is used when the type is blank.
     */
    private static List<String> normalizeContact(List<Map<String, Object>> contacts) {
        List<String> list = new ArrayList<String>(contacts.size());
        for (Map<String, Object> contact : contacts) {
            if (contact.get("certificateNo") == null) {
                continue;
            }
            String contactType = (String) (contact.get("certificateTypeCode"));
            String certificateNo = contact.get("certificateNo").toString().toUpperCase();
            if (StringUtils.isEmpty(contactType)) {
                contactType = MPIUtil.getDefaultTypeCode("contact");
            }
            list.add(contactType + "_" + certificateNo);
        }
        return list;
    }

    /**
     * Every entry is kept, and a blank contactTypeCode takes the "contactNo" default.
     */
    private static List<String> normalizeContactWay(List<Map<String, Object>> contactWays) {
        List<String> list = new ArrayList<String>(contactWays.size());
        for (Map<String, Object> contactWay : contactWays) {
            String contactType = (String) (contactWay.get("contactTypeCode"));
            String contactNo = (String) (contactWay.get("contactNo"));
            if (StringUtils.isEmpty(contactType)) {
                contactType = MPIUtil.getDefaultTypeCode("contactNo");
            }
            list.add(contactType + "_" + contactNo);
        }
        return list;
    }

    /**
     * Unlike getQueryParam, the result starts empty. Null and empty-string values are left out,
     * and scalars are stored via TypeValueUtil.getStringValue. List keys are expanded into
     * submitParam by normalizeSubmitParams, so a list under an unsupported key adds nothing.
     */
    public static Map<String, Object> getSubmitParam(Map<String, Object> data) {
        MPIUtil.toUpperCase(data);
        Map<String, Object> submitParam = new HashMap<String, Object>();
        for (String key : data.keySet()) {
            Object obj = data.get(key);
            if (obj == null || "".equals(obj)) {
                continue;
            }
            if (obj instanceof List<?>) {
                normalizeSubmitParams(key, (List<Map<String, Object>>) obj, submitParam);
            } else {
                submitParam.put(key, TypeValueUtil.getStringValue(data.get(key)));
            }
        }
        return submitParam;
    }

    /**
     * The checks are independent and exact. Addresses and contactWays have no submit form, so
     * those lists are ignored here.
     */
    public static void normalizeSubmitParams(String name, List<Map<String, Object>> data,
                                             Map<String, Object> param) {
        if (name.equals("cards")) {
            normalizeSubmitCard(data, param);
        }
        if (name.equals("certificates")) {
            normalizeSubmitCertificate(data, param);
        }
        if (name.equals("contacts")) {
            normalizeSubmitContact(data, param);
        }
        if (name.equals("localInfos")) {
            normalizeSubmitLocalInfo(data, param);
        }
    }

    /**
     * Builds a comma-joined "type_value" list of active cards and keeps param's cardNo in step
     * with it. Entries without a number or a type code are skipped, not defaulted.
     */
    private static void normalizeSubmitCard(List<Map<String, Object>> cards, Map<String, Object> param) {
        StringBuilder cardstr = new StringBuilder();
        String defaultCode = MPIUtil.getDefaultTypeCode("cardNo");
        for (Map<String, Object> card : cards) {
            if (card.get("cardNo") == null) {
                continue;
            }
            String cardNo = card.get("cardNo").toString().toUpperCase();
            String cardTypeCode = (String) (card.get("cardTypeCode"));
            if (StringUtils.isEmpty(cardTypeCode)) {
                continue;
            }
            String status = (String) card.get("status");
            // A card with status "2" is left out of the list. If its number is the one currently
            // held as cardNo, that key is cleared so a later default-type card can take it.
            if (status != null && "2".equals(status)) {
                if (cardNo != null && cardNo.equals(param.get("cardNo"))) {
                    param.put("cardNo", null);
                }
                continue;
            }
            // Only the first default-type card fills an empty cardNo; later ones keep the earlier
            // value.
            if (defaultCode.equals(cardTypeCode) && param.get("cardNo") == null) {
                param.put("cardNo", cardNo);
            }
            cardstr.append(",").append(cardTypeCode).append("_").append(cardNo);
        }
        // Each part was prefixed with a comma, so substring(1) drops the leading one: cards 01/A1
        // and 02/B2 give "01_A1,02_B2". With no kept card the key is set to null.
        if (cardstr.length() > 0) {
            param.put("cards", cardstr.substring(1));
        } else {
            param.put("cards", null);
        }
    }

    private static void normalizeSubmitCertificate(List<Map<String, Object>> certificates,
                                                   Map<String, Object> param) {
        StringBuilder nos = new StringBuilder();
        String defaultCode = MPIUtil.getDefaultTypeCode("idCard");
        for (Map<String, Object> certificate : certificates) {
            if (certificate.get("certificateNo") == null) {
                continue;
            }
            String certificateNo = certificate.get("certificateNo").toString().toUpperCase();
            String certificateTypeCode = (String) (certificate.get("certificateTypeCode"));
            if (StringUtils.isEmpty(certificateTypeCode)) {
                continue;
            }
            // Every idCard-type certificate overwrites idCard, so the last one in the list wins,
            // unlike cards where the first wins.
            if (defaultCode.equals(certificateTypeCode)) {
                param.put("idCard", certificateNo);
            }
            nos.append(",").append(certificateTypeCode).append("_").append(certificateNo);
        }

        if (nos.length() > 0) {
            param.put("certificates", nos.substring(1));
        } else {
            param.put("certificates", null);
        }
    }

    private static void normalizeSubmitContact(List<Map<String, Object>> contacts, Map<String, Object> param) {
        StringBuilder nos = new StringBuilder();
        String defaultCode = MPIUtil.getDefaultTypeCode("idCard");
        for (Map<String, Object> contact : contacts) {
            if (contact.get("certificateNo") == null) {
                continue;
            }
            String contactType = (String) (contact.get("certificateTypeCode"));
            String certificateNo = contact.get("certificateNo").toString().toUpperCase();
            if (StringUtils.isEmpty(contactType)) {
                continue;
            }
            // Only the first idCard-type contact sets contactIdCard. Its contactName is copied
            // only when non-empty; otherwise any earlier contactName in param stays.
            if (defaultCode.equals(contactType) && StringUtils.isEmpty((String) param.get("contactIdCard"))) {
                param.put("contactIdCard", certificateNo);
                String contactName = (String) contact.get("contactName");
                if (!StringUtils.isEmpty(contactName)) {
                    param.put("contactName", contactName);
                }
            }
            nos.append(",").append(contactType).append("_").append(certificateNo);
        }
        if (nos.length() > 0) {
            param.put("contacts", nos.substring(1));
        } else {
            param.put("contacts", null);
        }

    }

    /**
     * As for the other kinds, an empty list stores null.
     */
    private static void normalizeSubmitLocalInfo(List<Map<String, Object>> localInfos,
                                                 Map<String, Object> param) {
        // Every entry adds a "sourceId_localId" pair and nothing is skipped, so only an empty list
        // leads to the null branch.
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> localInfo : localInfos) {
            String localId = (String) (localInfo.get("localId"));
            String sourceId = (String) (localInfo.get("sourceId"));
            ids.append(",").append(sourceId).append("_").append(localId);
        }
        if (ids.length() > 0) {
            param.put("localInfos", ids.substring(1));
        } else {
            param.put("localInfos", null);
        }
    }
}
