/* Stand-in for the absent utility library wl.zs.utils: Chinese characters to pinyin, handed on to pinyin4j. */
package wl.zs.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Hanzi2PinyinTool {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** The first toneless reading of a Chinese character, or null for any other character. */
	private static String pinyin(char c) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			return all == null || all.length == 0 ? null : all[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
	}

	/** The syllables of the Chinese characters in s, lower case and joined by sep ("张三" gives "zhang|san"); "" when s has none. */
	public static String getRawPinyinString(String s, String sep) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String p = pinyin(c);
			if (p != null) {
				if (sb.length() > 0) {
					sb.append(sep);
				}
				sb.append(p);
			}
		}
		return sb.toString();
	}

	/** The upper-case initials of s: a Chinese character gives the first letter of its pinyin, a letter or digit stays ("张三" gives "ZS"). */
	public static String getPinyinCode(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String p = pinyin(c);
			if (p != null) {
				sb.append(p.charAt(0));
			} else if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString().toUpperCase();
	}
}
