/*
 * Three top-level string helpers with no shared state. One strips a fixed set of symbol and space
 * characters from text. The other two form a lookup chain: a prefecture name becomes a code from
 * "JP1" to "JP47", and that code becomes a text of two coordinate numbers followed by "gps",
 * joined by commas. An unknown value at either step yields an empty string, and passing that empty
 * string to the second step also gives an empty string.
 */
package jp.minodor.rakuradi2

/**
 * Each replace removes every occurrence of one character, so the steps can run in any order.
 * Removing a character never creates another listed one. Letters, digits and Japanese text are
 * kept, and an empty input returns empty; for example "AB (1)!" becomes "AB1".
 */
fun deleteSymbolChar(target: String): String {
    return target.replace(" ", "").replace("　", "").replace("(", "").replace(")", "").replace("!", "")
        .replace("#", "").replace("$", "").replace("%", "").replace("&", "").replace("ｰ", "")
        .replace("-", "").replace("=", "").replace("^", "").replace("~", "").replace("|", "")
        .replace("@", "").replace("`", "").replace("｢", "").replace("[", "").replace("{","").replace("+", "")
        .replace(":", "").replace("*", "").replace("｣", "").replace("]", "").replace("}", "")
        .replace("､", "").replace(",", "").replace("<", "").replace(">", "").replace("/", "")
        .replace("\\", "").replace("?", "").replace("\"", "").replace("'", "")
}

//都道府県名をコードに変換
fun chgName2Code(name: String?): String {
    // Only the exact full name matches, including its 都, 道, 府 or 県 suffix. So "東京" without 都, a
    // name with spaces, or null all fall to the else branch and give "". Codes follow the listed
    // order, for example "東京都" gives "JP13".
    return when (name) {
        "北海道" -> "JP1"
        "青森県" -> "JP2"
        "岩手県" -> "JP3"
        "宮城県" -> "JP4"
        "秋田県" -> "JP5"
        "山形県" -> "JP6"
        "福島県" -> "JP7"
        "茨城県" -> "JP8"
        "栃木県" -> "JP9"
        "群馬県" -> "JP10"
        "埼玉県" -> "JP11"
        "千葉県" -> "JP12"
        "東京都" -> "JP13"
        "神奈川県" -> "JP14"
        "新潟県" -> "JP15"
        "富山県" -> "JP16"
        "石川県" -> "JP17"
        "福井県" -> "JP18"
        "山梨県" -> "JP19"
        "長野県" -> "JP20"
        "岐阜県" -> "JP21"
        "静岡県" -> "JP22"
        "愛知県" -> "JP23"
        "三重県" -> "JP24"
        "滋賀県" -> "JP25"
        "京都府" -> "JP26"
        "大阪府" -> "JP27"
        "兵庫県" -> "JP28"
        "奈良県" -> "JP29"
        "和歌山県" -> "JP30"
        "鳥取県" -> "JP31"
        "島根県" -> "JP32"
        "岡山県" -> "JP33"
        "広島県" -> "JP34"
        "山口県" -> "JP35"
        "徳島県" -> "JP36"
        "香川県" -> "JP37"
        "愛媛県" -> "JP38"
        "高知県" -> "JP39"
        "福岡県" -> "JP40"
        "佐賀県" -> "JP41"
        "長崎県" -> "JP42"
        "熊本県" -> "JP43"
        "大分県" -> "JP44"
        "宮崎県" -> "JP45"
        "鹿児島県" -> "JP46"
        "沖縄県" -> "JP47"
        else -> ""
    }
}

//エリアコードをGPS座標に変換
fun chgCode2GpsLoc(code: String): String {

    // The match is on the exact code text, so "JP01" or "jp13" give "". For example "JP13" gives
    // "35.68944,139.69167,gps", and the empty string from an unmatched name also falls to else.
    return when (code) {
        "JP1"  -> "43.06417,141.34694,gps"
        "JP2"  -> "40.82444,140.74,gps"
        "JP3"  -> "39.70361,141.1525,gps"
        "JP4"  -> "38.26889,140.87194,gps"
        "JP5"  -> "39.71861,140.1025,gps"
        "JP6"  -> "38.24056,140.36333,gps"
        "JP7"  -> "37.75,140.46778,gps"
        "JP8"  -> "36.34139,140.44667,gps"
        "JP9"  -> "36.56583,139.88361,gps"
        "JP10" -> "36.39111,139.06083,gps"
        "JP11" -> "35.85694,139.64889,gps"
        "JP12" -> "35.60472,140.12333,gps"
        "JP13" -> "35.68944,139.69167,gps"
        "JP14" -> "35.44778,139.6425,gps"
        "JP15" -> "37.90222,139.02361,gps"
        "JP16" -> "36.69528,137.21139,gps"
        "JP17" -> "36.59444,136.62556,gps"
        "JP18" -> "36.06528,136.22194,gps"
        "JP19" -> "35.66389,138.56833,gps"
        "JP20" -> "36.65139,138.18111,gps"
        "JP21" -> "35.39111,136.72222,gps"
        "JP22" -> "34.97694,138.38306,gps"
        "JP23" -> "35.18028,136.90667,gps"
        "JP24" -> "34.73028,136.50861,gps"
        "JP25" -> "35.00444,135.86833,gps"
        "JP26" -> "35.02139,135.75556,gps"
        "JP27" -> "34.68639,135.52,gps"
        "JP28" -> "34.69139,135.18306,gps"
        "JP29" -> "34.68528,135.83278,gps"
        "JP30" -> "34.22611,135.1675,gps"
        "JP31" -> "35.50361,134.23833,gps"
        "JP32" -> "35.47222,133.05056,gps"
        "JP33" -> "34.66167,133.935,gps"
        "JP34" -> "34.39639,132.45944,gps"
        "JP35" -> "34.18583,131.47139,gps"
        "JP36" -> "34.06583,134.55944,gps"
        "JP37" -> "34.34028,134.04333,gps"
        "JP38" -> "33.84167,132.76611,gps"
        "JP39" -> "33.55972,133.53111,gps"
        "JP40" -> "33.60639,130.41806,gps"
        "JP41" -> "33.24944,130.29889,gps"
        "JP42" -> "32.74472,129.87361,gps"
        "JP43" -> "32.78972,130.74167,gps"
        "JP44" -> "33.23806,131.6125,gps"
        "JP45" -> "31.91111,131.42389,gps"
        "JP46" -> "31.56028,130.55806,gps"
        "JP47" -> "26.2125,127.68111,gps"
        else -> ""
    }

}
