/*
 * Holds one stored remote-control code: a hex code string with its button and remote labels,
 * stored by ORMLite in table code_info, read from JSON with unknown properties ignored, and passed
 * between Android components as a Parcelable. The constructors build codes from several sources:
 * on/off commands, MP1 four-socket commands, learned codes with time-based ids, and JSON
 * sub-IR/button/IR-code records whose byte lists are turned into hex text. The check methods
 * classify a code by its name or hex prefix. The display methods (prettyName, toString,
 * extraDebugString, analyzedInfoString) choose their wording from that classification. update
 * merges a newer copy into a stored one, and CodeInfoComparator sorts lists, singly, chained or
 * reversed.
 */
package com.example.broadlinksdkdemo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.orhanobut.logger.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every column-mapped field is public and is written directly by ORMLite, the JSON mapper and the
 * Parcel constructor, so a new persisted field needs a column constant, an annotation and matching
 * entries in both writeToParcel and the Parcel constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = CodeInfo.DatabaseConstants.TABLE_NAME)
public class CodeInfo implements Parcelable {
    /**
     * Column names shared by the field annotations, so queries and annotations refer to the same
     * strings.
     */
    static final class DatabaseConstants {
        static final String TABLE_NAME = "code_info";
        static final String FIELD_ID = "id";
        static final String FIELD_CODE = "code";
        static final String FIELD_NAME = "name";
        static final String FIELD_INDEX = "index";
        static final String FIELD_TYPE = "type";
        static final String FIELD_REMOTENAME = "remotename";
        static final String FIELD_REMOTETYPE = "remotetype";
        static final String FIELD_BACKGROUND = "background";
        static final String FIELD_LEARNED = "learned";
        static final String FIELD_LEARNEDBYMAC = "learnedbymac";
        static final String FIELD_RENAMED = "renamed";
        static final String FIELD_DELETED = "deleted";
        static final String FIELD_PARENT_ID = "parent_id";
        static final String FIELD_REPEAT = "repeat";
        static final String FIELD_DELAY = "delay";
        static final String FIELD_ORDER = "order";
    }

    /**
     * Primary key. Generated ids are a source prefix ("sp", "mp", "l" or "a") followed by the
     * current time in milliseconds; JSON-built codes use the button id instead.
     */
    @DatabaseField(id = true, columnName = DatabaseConstants.FIELD_ID)
    public String id;
    @DatabaseField(columnName = DatabaseConstants.FIELD_NAME)
    public String name;
    @DatabaseField(columnName = DatabaseConstants.FIELD_CODE)
    public String code;
    @DatabaseField(columnName = DatabaseConstants.FIELD_INDEX)
    public int index;
    @DatabaseField(columnName = DatabaseConstants.FIELD_REMOTETYPE)
    public int remoteType;
    @DatabaseField(columnName = DatabaseConstants.FIELD_REMOTENAME)
    public String remoteName;
    @DatabaseField(columnName = DatabaseConstants.FIELD_TYPE)
    public int type;
    /**
     * A Boolean that may be null; every display method treats null as not learned.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_LEARNED)
    public Boolean learned;
    @DatabaseField(columnName = DatabaseConstants.FIELD_BACKGROUND)
    public String background;
    /**
     * Once true, update keeps this object's name unless the incoming model is also marked renamed,
     * so a name chosen by the user survives later merges.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_RENAMED)
    public boolean renamed;
    @DatabaseField(columnName = DatabaseConstants.FIELD_DELETED)
    public boolean deleted;
    @DatabaseField(columnName = DatabaseConstants.FIELD_LEARNEDBYMAC)
    public String learnedByMac;
    @DatabaseField(columnName = DatabaseConstants.FIELD_PARENT_ID)
    public String parent_id;
    @DatabaseField(columnName = DatabaseConstants.FIELD_REPEAT)
    public int repeat;
    @DatabaseField(columnName = DatabaseConstants.FIELD_DELAY)
    public int delay;
    @DatabaseField(columnName = DatabaseConstants.FIELD_ORDER)
    public int order;

    /**
     * Sub-codes of a combo button. It has no column annotation, so it is not stored in the table,
     * but it is parceled; a non-empty list is what checkComboCode and the display methods treat as
     * a combo.
     */
    public List<CodeInfo> comboCodes;

    public CodeInfo() {

    }

    public CodeInfo(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Builds the switch code that checkOnOffCode recognises: name "On"/"Off" and code "1"/"0".
     */
    public CodeInfo(boolean isOn) {
        this.name = "" + (isOn ? "On" : "Off");
        this.code = isOn ? "1" : "0";
        long time = System.currentTimeMillis();
        Timestamp tsTemp = new Timestamp(time);

        this.id = "sp" + tsTemp.getTime();
    }

    /**
     * Builds an MP1 command: each socket is written as "on", "off" or "-" when its argument is
     * null, comma-separated after "mp1,". For example (true, null, false, null) gives
     * "mp1,on,-,off,-", and checkMP1Code then routes toString to MP1.
     */
    public CodeInfo(Boolean s1on, Boolean s2on, Boolean s3on, Boolean s4on) {
        this.name = "MP1 command";

        this.code = "mp1,";

        if (s1on == null) {
            this.code += "-,";
        } else {
            this.code += (s1on ? "on" : "off") + ",";
        }

        if (s2on == null) {
            this.code += "-,";
        } else {
            this.code += (s2on ? "on" : "off") + ",";
        }

        if (s3on == null) {
            this.code += "-,";
        } else {
            this.code += (s3on ? "on" : "off") + ",";
        }

        if (s4on == null) {
            this.code += "-";
        } else {
            this.code += (s4on ? "on" : "off");
        }

        long time = System.currentTimeMillis();
        Timestamp tsTemp = new Timestamp(time);

        this.id = "mp" + tsTemp.getTime();
    }

    /**
     * Learned code with an "l"-prefixed time id; the log line calls toString, so the display logic
     * runs during construction.
     */
    public CodeInfo(String name, String code, String learnedByMac) {
        this.name = name;
        this.code = code;
        this.learnedByMac = learnedByMac;

        long time = System.currentTimeMillis();
        Timestamp tsTemp = new Timestamp(time);
        this.id = "l" + tsTemp.getTime();

        Logger.d("Learned_CodeInfo", this.toString());
    }

    /**
     * Same as the learned constructor but also sets the remote name and uses an "a" id prefix.
     */
    public CodeInfo(String name, String code, String learnedByMac, String remoteName) {
        this.name = name;
        this.code = code;
        this.learnedByMac = learnedByMac;
        this.remoteName = remoteName;

        long time = System.currentTimeMillis();
        Timestamp tsTemp = new Timestamp(time);
        this.id = "a" + tsTemp.getTime();

        Logger.d("Learned_CodeInfo", this.toString());
    }

    /**
     * Fills fields only when isValid accepts the three records; otherwise every field keeps its
     * default. isValid reads jsonSubIr, jsonButton and jsonIrCode directly, so those must be
     * non-null, while jsonDevice may be null.
     */
    public CodeInfo(JsonDevice jsonDevice, JsonSubIr jsonSubIr, JsonButton jsonButton, JsonIrCode jsonIrCode) {

        boolean isValid = CodeInfo.isValid(jsonSubIr, jsonButton, jsonIrCode);
        if (isValid) {
            this.remoteName = jsonSubIr.name;
            this.remoteType = jsonSubIr.type;
            this.setId(""+jsonButton.id);
            this.name = jsonButton.name;
            this.type = jsonButton.type;
            this.index = jsonButton.index;
            this.delay = jsonIrCode.delay;
            this.order = jsonIrCode.order;

            if (jsonDevice != null) {
                // The device MAC is copied only when non-empty, so a blank MAC leaves learnedByMac
                // null.
                if (jsonDevice.mac != null && jsonDevice.mac.length() > 0) {
                    this.learnedByMac = jsonDevice.mac;
                }
            }

            if (this.name != null) {
                this.name = this.name.trim();
            }

            if (this.remoteName != null) {
                this.remoteName = this.remoteName.trim();
            }

            if (jsonIrCode.code != null) {
                String codeString = "";
                // Each decimal value in the list is appended as hex text in list order; the length
                // cut below counts two characters per value.
                for (Integer decimal : jsonIrCode.code) {
                    String hex = StringUtil.decimalToHexString(decimal);
                    codeString += hex;
                }

                // When the first value is 0x26 (the IR type byte), values 2 and 3 hold a low/high length and the hex
                // text is cut to a 4-byte header plus that many bytes at two hex characters each.
                // For example, len1 16 and len2 1 give 272 bytes, so 8 + 544 = 552 characters are
                // kept.
                if (jsonIrCode.code.get(0) == 0x26) {
                    int len1 = jsonIrCode.code.get(2);
                    int len2 = jsonIrCode.code.get(3);
                    int step1Length;
                    // A negative low byte comes from a signed byte read and is wrapped back: len1
                    // -16 with len2 1 gives 256*2 - 16 = 496, the same as 256*1 + 240.
                    if (len1 >= 0) {
                        step1Length = (256 * len2) + len1;
                    } else {
                        //wrap at byte boundary
                        step1Length = (256 * (len2 + 1)) + len1;
                    }
                    int actualCodeLength = 8 + (2 * step1Length);
                    // The code is only shortened; a shorter string is kept as it is.
                    if (codeString.length() > actualCodeLength) {
                        codeString = codeString.substring(0, actualCodeLength);
                    }
                }
                this.code = codeString;
            }
        }

    }

    /**
     * Merges a newer copy into this one. code, background, learnedByMac, comboCodes and id change
     * only when the incoming value is non-null. remoteName, remoteType, index, type, repeat, delay
     * and order are always replaced, so remoteName can become null. deleted, learned and parent_id
     * are not touched.
     */
    public void update(CodeInfo newModel) {
        if (newModel.code != null) {
            this.code = newModel.code;
        }

        this.remoteName = newModel.remoteName;
        this.remoteType = newModel.remoteType;
        this.index = newModel.index;
        this.type = newModel.type;

        this.repeat = newModel.repeat;
        this.delay = newModel.delay;
        this.order = newModel.order;

        if (newModel.background != null) {
            this.background = newModel.background;
        }

        if (newModel.learnedByMac != null) {
            this.learnedByMac = newModel.learnedByMac;
        }

        if (newModel.comboCodes != null) {
            this.comboCodes = newModel.comboCodes;
        }

        // An incoming rename always wins and marks this object renamed; an unrenamed incoming name
        // is taken only if this object was never renamed.
        if (newModel.renamed) {
            this.name = newModel.name;
            this.renamed = true;
        } else if (!this.renamed && !newModel.renamed) {
            this.name = newModel.name;
        }

        this.remoteType = newModel.remoteType;

        if (newModel.id != null) {
            this.id = newModel.id;
        }
    }

    /**
     * Accepts the records only if all three ids are non-zero, the button belongs to the sub-IR,
     * the IR code belongs to the button and the code list has at least one value.
     */
    public static boolean isValid(JsonSubIr jsonSubIr, JsonButton jsonButton, JsonIrCode jsonIrCode) {

        return (jsonSubIr.id != 0
                && jsonButton.id != 0
                && jsonIrCode.buttonId != 0
                && (jsonSubIr.id == jsonButton.subIRId)
                && (jsonIrCode.buttonId == jsonButton.id)
                && (jsonIrCode.code != null)
                && (jsonIrCode.code.size() > 0));
    }


    /**
     * True only for the shape made by the boolean constructor: name on/off and code 1/0, ignoring
     * case.
     */
    public boolean checkOnOffCode() {
        return (this.name != null
                && this.code != null)
                && (this.name.equalsIgnoreCase("on") || this.name.equalsIgnoreCase("off"))
                && (this.code.equalsIgnoreCase("1") || this.code.equalsIgnoreCase("0"));
    }

    public boolean checkOnOffCodeIsOn() {
        return (checkOnOffCode() && this.code.equalsIgnoreCase("1"));
    }

    /**
     * An empty list counts as no combo, which matters because a parceled copy always gets a list,
     * empty or not.
     */
    public boolean checkComboCode() {
        return (comboCodes != null && comboCodes.size() > 0);
    }

    public boolean checkMP1Code() {
        return (code != null && code.startsWith("mp1,"));
    }

    /**
     * Matches by a name ending in "-Gang" or by an "e9" code under 160 characters. "e9" is also a
     * 433 MHz prefix, so a TC2 code also passes check433MhzCode.
     */
    public boolean checkTC2Code() {
        return (name != null && name.trim().endsWith("-Gang")) || (code != null && code.startsWith(CODE_TC2_PREFIX) && code.length() < 160);
    }

    /**
     * IR codes are recognised by their leading "26" type byte only.
     */
    public boolean checkIRCode() {
        return (code != null && code.startsWith(CODE_IR_PREFIX));
    }

    public boolean check433MhzCode() {
        boolean is433Mhz = false;
        if (code != null) {
            if (code.startsWith(CODE_433_PREFIX_1)) {
                is433Mhz = true;
            } else if (code.startsWith(CODE_433_PREFIX_2)) {
                is433Mhz = true;
            }
        }
        return is433Mhz;
    }

    public boolean check315MhzCode() {
        boolean is315Mhz = false;
        if (code != null) {
            if (code.startsWith(CODE_315_PREFIX_1)) {
                is315Mhz = true;
            } else if (code.startsWith(CODE_315_PREFIX_2)) {
                is315Mhz = true;
            }
        }
        return is315Mhz;
    }

    /**
     * String concatenation turns a null argument into the text "null" rather than a null id.
     */
    public void setId(String id) {
        this.id = id + "";
    }

    /**
     * Label priority: the TC2 button name for the index, then this object's non-blank name, then
     * the generic name for the index, and finally "idx " plus the index.
     */
    public String suggestedNameForIcon() {
        String name = "";

        if (checkTC2Code()) {
            name += JsonButton.getNameByIndexTC2(this.index);
        } else if (this.name != null && this.name.trim().length() > 0) {
            name += this.name;
        } else if (JsonButton.getNameByIndex(this.index) != null) {
            name += JsonButton.getNameByIndex(this.index);
        } else {
            name += "idx " + this.index;
        }

        return name;
    }

    /**
     * Joins an optional "Learned" marker and the remote label (its name, or the type name when
     * remoteType is non-zero) to the button label with a bullet. For example remoteName "TV" and
     * name "Power" give "TV • Power"; with no remote label only "Power" is returned.
     */
    public String prettyName() {
        String name = "";

        if (this.learned != null && this.learned) {
            name += "Learned";
        }

        if (this.remoteName != null && this.remoteName.length() > 0) {
            name += this.remoteName;
        } else if (this.remoteType != 0) {
            name += JsonSubIr.typeName(this.remoteType);
        }

        if (name.length() > 0) {
            // The bullet is added only when a prefix exists, so a bare button label never starts
            // with a separator.
            name += " \u2022 "; //bullet symbol
        }

        if (checkTC2Code()) {
            name += JsonButton.getNameByIndexTC2(this.index);
        } else if (this.name != null && this.name.trim().length() > 0) {
            name += this.name;
        } else if (JsonButton.getNameByIndex(this.index) != null) {
            name += JsonButton.getNameByIndex(this.index);
        } else {
            name += "idx " + this.index;
        }

        return name;
    }

    /**
     * Used by NAME_SORT and by the constructors' log lines. MP1 codes are described by MP1; others
     * follow prettyName plus a " (Combo)" tag, trimmed.
     */
    @Override
    public String toString() {
        String name = "";

        if (checkMP1Code()) {
            return MP1.getDescriptionStringForCode(this);
        } else {
            if (this.learned != null && this.learned) {
                name += "Learned";
            }

            if (this.remoteName != null && this.remoteName.length() > 0) {
                name += this.remoteName;
            } else if (this.remoteType != 0) {
                name += JsonSubIr.typeName(this.remoteType);
            }

            if (name.length() > 0) {
                name += " \u2022 "; //bullet symbol
            }

            if (checkTC2Code()) {
                name += JsonButton.getNameByIndexTC2(this.index);
            } else if (this.name != null && this.name.trim().length() > 0) {
                name += this.name;
            } else if (JsonButton.getNameByIndex(this.index) != null) {
                name += JsonButton.getNameByIndex(this.index);
            } else {
                name += "idx " + this.index;
            }

            if (this.comboCodes != null && this.comboCodes.size() > 0) {
                name += " (Combo)";
            }

            return name.trim();
        }
    }

    /**
     * Returns an empty string for on/off codes. Otherwise it lists id, length after trailer
     * trimming, learned flag, repeat count above 1 and combo size, separated by bullets.
     */
    public String extraDebugString() {
        String name = "";

        if (!checkOnOffCode()) {

            name += "ID: " + this.id;

            String codeData = this.code;

            if (codeData != null && codeData.startsWith(CODE_IR_PREFIX)) {
                final String RC5TrailerString = "0d05";

                //Drop anything after the last 0d05 trailer
                int indexLastRC5Trailer = codeData.lastIndexOf(RC5TrailerString);
                // The match must start after the first eight characters, so a "0d05" inside the
                // header is never taken as the trailer.
                if (indexLastRC5Trailer > CODE_IR_PREFIX_FULL.length() + 3) {
                    codeData = codeData.substring(0, indexLastRC5Trailer + 4);
                }
            }

            if (codeData != null) {
                name += " \u2022 Length: " + codeData.length();
            }
            if (this.learned != null && this.learned) {
                name += " \u2022 Learned";
            }
            if (this.repeat > 1) {
                name += " \u2022 Repeat: "+this.repeat;
            }
            if (this.comboCodes != null && this.comboCodes.size() > 0) {
                name += " \u2022 Combo: "+this.comboCodes.size();
            }
            if (codeData != null) {
                codeData.length();
            }
        }

        return name;
    }

    /**
     * For IR codes, cuts the text just after the last "0d05", keeping the four trailer characters.
     * For example a trailer found at index 20 keeps characters 0 to 23. When no "0d05" exists,
     * lastIndexOf gives -1 and nothing is cut; codes of other types come back unchanged.
     */
    public String cleanedCodeString() {
        String codeData = this.code;

        if (codeData != null && codeData.startsWith(CODE_IR_PREFIX)) {
            final String RC5TrailerString = "0d05";

            //Drop anything after the last 0d05 trailer
            int indexLastRC5Trailer = codeData.lastIndexOf(RC5TrailerString);
            if (indexLastRC5Trailer > CODE_IR_PREFIX_FULL.length() + 3) {
                codeData = codeData.substring(0, indexLastRC5Trailer + 4);
            }
        }

        return codeData;
    }

    /**
     * Prefixes are tested in IR, 433 MHz, 315 MHz order; an unmatched code gives an empty string.
     */
    public String codeTypeName() {
        String codeType = "";
        if (this.checkIRCode()) {
            codeType = "IR";
        } else if (this.check433MhzCode()) {
            codeType = "433Mhz";
        } else if (this.check315MhzCode()) {
            codeType = "315Mhz";
        }

        return codeType;
    }

    /**
     * Builds the map shown on the web page. code and codeLength, name and remoteName appear only
     * when non-null. sendUrl and learnedByMac are added only when both the base URL and the MAC
     * are non-blank; the URL uses the trimmed MAC and the raw id.
     */
    public HashMap<String, Object> cleanHashMapForDisplayWeb(String urlStartWithPort) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("id", this.id);
        if (this.code != null) {
            map.put("code", this.code);
            map.put("codeLength", this.code.length());
        }
        map.put("displayName", this.prettyName());
        if (this.name != null) {
            map.put("name", this.name);
        }
        if (this.remoteName != null) {
            map.put("remoteName", this.remoteName);
        }
        map.put("delay", this.delay);
        map.put("index", this.index);
        map.put("order", this.order);
        map.put("remoteType", this.remoteType);
        map.put("repeat", this.repeat);
        map.put("type", this.type);

        if (urlStartWithPort != null && urlStartWithPort.trim().length() > 0 && this.learnedByMac != null && this.learnedByMac.trim().length() > 0) {
            String sendButtonUrl = urlStartWithPort + "/send?deviceMac=" + this.learnedByMac.trim() + "&codeId=" + this.id;
            map.put("sendUrl", sendButtonUrl);

            map.put("learnedByMac", this.learnedByMac);
        }
        return map;
    }

    //// PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field; a
     * change to one needs the same change to the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.remoteName);
        dest.writeInt(this.remoteType);
        dest.writeInt(this.index);
        dest.writeInt(this.type);
        dest.writeString(this.background);
        dest.writeByte((byte) (this.renamed ? 1 : 0));
        dest.writeByte((byte) (this.deleted ? 1 : 0));
        dest.writeString(this.learnedByMac);
        dest.writeInt(this.repeat);
        dest.writeInt(this.delay);
        dest.writeInt(this.order);

        // A null combo list is written as an empty one, so the copy read back has an empty list
        // rather than null.
        if (comboCodes == null) {
            dest.writeTypedList(new ArrayList<CodeInfo>());
        } else {
            dest.writeTypedList(new ArrayList<CodeInfo>(comboCodes));
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected CodeInfo(Parcel in) {
        this.id = in.readString();
        this.code = in.readString();
        this.name = in.readString();
        this.remoteName = in.readString();
        this.remoteType = in.readInt();
        this.index = in.readInt();
        this.type = in.readInt();
        this.background = in.readString();
        this.renamed = in.readByte() != 0;
        this.deleted = in.readByte() != 0;
        this.learnedByMac = in.readString();
        this.repeat = in.readInt();
        this.delay = in.readInt();
        this.order = in.readInt();

        this.comboCodes = in.createTypedArrayList(CodeInfo.CREATOR);
    }

    public static final Creator<CodeInfo> CREATOR = new Creator<CodeInfo>() {
        @Override
        public CodeInfo createFromParcel(Parcel source) {
            return new CodeInfo(source);
        }

        @Override
        public CodeInfo[] newArray(int size) {
            return new CodeInfo[size];
        }
    };

    /**
     * Single-key orderings; getComparator chains them and decending reverses one.
     */
    public enum CodeInfoComparator implements Comparator<CodeInfo> {
        NAME_SORT {
            public int compare(CodeInfo o1, CodeInfo o2) {
                // Compares the full display text, so the remote label sorts ahead of the button
                // name.
                return o1.toString().compareTo(o2.toString());
            }
        },
        REMOTE_NAME_SORT {
            public int compare(CodeInfo o1, CodeInfo o2) {
                // Null remote names sort before any non-null name.
                if (o1.remoteName == null && o2.remoteName == null){
                    return 0;
                } else if (o1.remoteName == null) {
                    return -1;
                } else if (o2.remoteName == null) {
                    return 1;
                } else {
                    String name1 = o1.remoteName;
                    String name2 = o2.remoteName;
                    return name1.compareTo(name2);
                }
            }
        },
        ORDER_SORT {
            public int compare(CodeInfo o1, CodeInfo o2) {
                int value = 0;
                if (o1.order != o2.order) {
                    if (o1.order < o2.order) {
                        value = -1;
                    } else if (o1.order > o2.order) {
                        value = 1;
                    }
                }
                return value;
            }
        };

        /**
         * Negates the wrapped result, turning ascending into descending.
         */
        public static Comparator<CodeInfo> decending(final Comparator<CodeInfo> other) {
            return new Comparator<CodeInfo>() {
                public int compare(CodeInfo o1, CodeInfo o2) {
                    return other.compare(o1, o2) * -1;
                }
            };
        }

        /**
         * Tries the options in order and returns the first non-zero result; with no options every
         * pair compares as equal.
         */
        public static Comparator<CodeInfo> getComparator(final CodeInfoComparator... multipleOptions) {
            return new Comparator<CodeInfo>() {
                public int compare(CodeInfo o1, CodeInfo o2) {
                    int compare = 0;
                    for (CodeInfoComparator option : multipleOptions) {
                        compare = option.compare(o1, o2);
                        if (compare != 0) {
                            return compare;
                        }
                    }
                    return compare;
                }
            };
        }
    }

    /**
     * Hex prefixes for code types. The four-character IR prefix is used to place the header
     * boundary when trimming the trailer.
     */
    public static final String CODE_IR_PREFIX_FULL = "2600";
    public static final String CODE_IR_PREFIX = "26";
    public static final String CODE_PRONTO_PREFIX = "0000";
    public static final String CODE_433_PREFIX_1 = "b2";
    public static final String CODE_433_PREFIX_2 = "e9";
    public static final String CODE_315_PREFIX_1 = "83";
    public static final String CODE_315_PREFIX_2 = "d7";

    public static final String CODE_TC2_PREFIX = CODE_433_PREFIX_2;
    public static final String CODE_LIVOLO_PREFIX = CODE_433_PREFIX_1;
    /**
     * Two values within this distance count as the same pulse level in analyzedInfoString.
     */
    public static final int CODE_ANALYSYS_LO_HI_THRESHOLD = 8;

    /**
     * Returns null when there is no code or it is shorter than the 4-byte header, such as the
     * one-character on/off code. Otherwise it splits the cleaned code into two-character
     * bytes: byte 0 is the type, byte 1 the repeat, bytes 2 and 3 the length, and bytes 4 onward
     * the values.
     */
    public String analyzedInfoString() {
        String analysisString = null;
        // The guard tests the raw code, while the parts below come from the cleaned code.
        if (code != null && code.length() >= 8) {
            String codeString = cleanedCodeString();

            List<String> parts = new ArrayList<String>();

            int len = codeString.length();
            for (int i = 0; i < len; i += 2) {
                parts.add(codeString.substring(i, Math.min(len, i + 2)));
            }

            analysisString = "";
            analysisString += parts.get(0) + " = " + codeTypeName();

            analysisString += "\n";
            // The repeat byte is read as hex, so "03" gives 3.
            analysisString += parts.get(1) + " = repeat: " + Long.parseLong(parts.get(1), 16);

            analysisString += "\n";
            // The length is little-endian: byte 3 is placed before byte 2, so "10" then "01" give
            // "0110", which is 272.
            int doubleBytesCount = (int)Long.parseLong(parts.get(3) + parts.get(2), 16);
            analysisString += parts.get(2) + " " + parts.get(3) + " = " + String.valueOf(doubleBytesCount) + " double-bytes followed";

            analysisString += "\n";
            ArrayList<String> pairsArray = new ArrayList<String>();
            // a "00" byte marks a value spread over the next two bytes
            for (int i = 0; i < doubleBytesCount; ) {
                // i counts bytes consumed after the header. A "00" byte makes the next two bytes
                // one big-endian value: "00 01 2c" gives "012c" (300) and advances i by 3.
                int idx = 4+i;
                if (idx >= parts.size()) {
                    break;
                }
                String value = parts.get(idx);
                String pairString = value;
                if (value.equalsIgnoreCase("00")) {
                    pairString = parts.get(idx + 1);
                    pairString += parts.get(idx + 2);
                    i += 3;
                } else {
                    i++;
                }
                pairsArray.add(pairString);
            }

            // Counts how often each value text occurs; these counts drive the choice of Lo and Hi.
            HashMap<String, Integer> countMap = new HashMap<String, Integer>();
            for (String val : pairsArray) {
                Integer valCount = 0;
                if (countMap.get(val) != null) {
                    valCount = countMap.get(val);
                }
                valCount++;
                countMap.put(val, valCount);
            }

            MyComparator comparator = new MyComparator(countMap);
            // Ordered by descending count through MyComparator; the counts are read from countMap
            // rather than from this map.
            TreeMap<String, Integer> sorted = new TreeMap<String, Integer>(comparator);
            sorted.putAll(countMap);

            // most frequent value, then the next frequent one that differs by more than the threshold
            int value0 = (int) Long.parseLong((String) sorted.keySet().toArray()[0], 16);
            // Stays 0 when no other value is more than the threshold away, in which case Lo is
            // reported as 0 and value0 as Hi.
            int value1 = 0;
            int tempVal = 1;
            while (value1 <= 0 && tempVal < sorted.size()) {
                int val = (int) Long.parseLong((String) sorted.keySet().toArray()[tempVal], 16);
                int diff = Math.abs(val - value0);
                if (diff > CODE_ANALYSYS_LO_HI_THRESHOLD) {
                    value1 = val;
                }
                tempVal++;
            }

            // For example, most frequent "0e" (14) and next distinct "2c" (44) give Lo 14 and Hi
            // 44.
            int valueLo = (value0<value1) ? value0 : value1;
            int valueHi = (value0<value1) ? value1 : value0;

            analysisString += "\n";
            analysisString += "Value Lo: " + valueLo;

            analysisString += "\n";
            analysisString += "Value Hi: " + valueHi;

            analysisString += "\n";
            String loHiString = null;
            String prevLoHiValue = null;
            int accumLoHi = 0;
            int maxLoHiSequence = 0;
            boolean onlyLoHi = true;
            String onlyLoHiString = "";
            for (String value : pairsArray) {
                int val = (int) Long.parseLong(value, 16);
                loHiString = null;
                if (Math.abs(val - valueLo) <= CODE_ANALYSYS_LO_HI_THRESHOLD) {
                    loHiString = "Lo";
                }
                // Tested after Lo, so a value near both levels is classed as Hi.
                if (Math.abs(val - valueHi) <= CODE_ANALYSYS_LO_HI_THRESHOLD) {
                    loHiString = "Hi";
                }
                // Any value outside both levels breaks the current run and marks the code as not
                // purely Lo/Hi.
                if (loHiString == null) {
                    accumLoHi = 0;
                    prevLoHiValue = null;
                    onlyLoHi = false;
                    continue;
                } else {
                    onlyLoHiString = onlyLoHiString + (loHiString.equalsIgnoreCase("Hi") ? "1" : "0");

                    // The first value of a run only starts the count, so a run of one never raises
                    // maxLoHiSequence from 0.
                    if (prevLoHiValue == null) {
                        prevLoHiValue = loHiString;
                        accumLoHi = 1;
                        continue;
                    }
                    if (prevLoHiValue.equalsIgnoreCase(loHiString)) {
                        accumLoHi++;
                    } else {
                        accumLoHi = 1;
                    }
                    prevLoHiValue = loHiString;
                    // Tracks the longest run of one level; the scheme label below depends on it.
                    maxLoHiSequence = Math.max(maxLoHiSequence, accumLoHi);
                }
            }

            analysisString += "Coding scheme: ";
            // A longest run of 2 means only Lo-Hi/Hi-Lo pairs, 3 means all four pairings and above
            // 3 means plain level sequences.
            if (maxLoHiSequence < 2) {
                analysisString += "Unknown";
            } else if (maxLoHiSequence == 2) {
                analysisString += "2 Lo-Hi/Hi-Lo pairs"; // only utilizes Lo-Hi or Hi-Lo pairs in sequence
            } else if (maxLoHiSequence == 3) {
                analysisString += "4 Lo-Lo/Lo-Hi/Hi-Lo/Hi-Hi pairs"; // Lo-Lo, Lo-Hi, Hi-Lo, and Hi-Hi pairs used
            } else if (maxLoHiSequence > 3) {
                analysisString += "Direct Lo/Hi values"; // pure Lo-Lo-Lo-Lo-Lo etc sequences
            }
            analysisString += "\n";

            analysisString += "Only Lo/Hi values: " + String.valueOf(onlyLoHi);
            if (onlyLoHi) {
                List<String> binaryParts = new ArrayList<String>();

                len = onlyLoHiString.length();
                // Splits the Hi=1/Lo=0 bit text into four-bit groups, each printed as one hex
                // digit. A short final group is read as it stands, so "10110" gives "b" then "0",
                // printed "b0".
                for (int i = 0; i < len; i += 4) {
                    binaryParts.add(onlyLoHiString.substring(i, Math.min(len, i + 4)));
                }

                analysisString += " \u2022 ";
                for (String singlePart : binaryParts) {

                    int uCodeInteger = Integer.parseInt(singlePart, 2);
                    String uCodeHex = Integer.toString(uCodeInteger, 16);

                    analysisString += uCodeHex;
                }
            }

            analysisString += "\n";

            // A Livolo code needs pure Lo/Hi values with runs longer than 3, exactly 40 values and
            // both levels under 30.
            boolean livoloCode = maxLoHiSequence > 3 && onlyLoHi && (doubleBytesCount == 40) && (valueLo < 30) && (valueHi < 30);

            analysisString += "Livolo code: " + String.valueOf(livoloCode);

            analysisString += "\n";

            analysisString += "\n";

            int loopCounter = 0;
            // Lists every value with a three-digit position, its decimal form and its level when
            // one matched, for example "    007 • 0e -> 14 -> Lo".
            for (String value : pairsArray) {
                int val = (int) Long.parseLong(value, 16);
                loHiString = null;
                if (Math.abs(val - valueLo) <= CODE_ANALYSYS_LO_HI_THRESHOLD) {
                    loHiString = "Lo";
                }
                if (Math.abs(val - valueHi) <= CODE_ANALYSYS_LO_HI_THRESHOLD) {
                    loHiString = "Hi";
                }
                if (loHiString == null) {
                    analysisString += String.format("    %03d", loopCounter) + " \u2022 " + value + " -> " + val;
                } else {
                    analysisString += String.format("    %03d", loopCounter) + " \u2022 " + value + " -> " + val + " -> " + loHiString;
                }

                analysisString += "\n";

                loopCounter++;
            }
        }

        return analysisString;
    }
    // Orders keys by descending count; never reports two keys as equal so none get merged
    class MyComparator implements Comparator<Object> {

        /**
         * Holds the count map passed in, and looks counts up in it on every comparison.
         */
        Map<String, Integer> map;

        public MyComparator(Map<String, Integer> map) {
            this.map = map;
        }

        /**
         * Tied counts return 1, so tied keys stay apart and keep their insertion order, which is
         * the iteration order of the HashMap.
         */
        public int compare(Object o1, Object o2) {

            if (map.get(o2).equals(map.get(o1))) {
                return 1;
            } else {
                return map.get(o2).compareTo(map.get(o1));
            }

        }
    }
}
