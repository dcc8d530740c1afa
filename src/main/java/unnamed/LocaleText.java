/*
 * Reads UTF-8 "key=value" lines from the resource /locale.txt into a shared static table, which
 * translate then looks up by lower-cased key and falls back to the key itself. load must run
 * before translate, and clear drops the table again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LocaleText
{
	private static Hashtable strings = null;

	public LocaleText()
	{

	}

	public static void load()
	{
		strings = new Hashtable();
		InputStreamReader in = null;
		try
		{
			in = new InputStreamReader("/locale.txt".getClass().getResourceAsStream("/locale.txt"), "UTF-8");
			boolean finishReading = false;
			char[] cBuff = new char[1];
			StringBuffer stringBuff = new StringBuffer();

			while (finishReading == false)
			{
				// Reads one char at a time; a line is handled only when its '\n' arrives, so text
				// after the last newline is never stored.
				if (in.read(cBuff) != -1)
				{
					if (cBuff[0] == '\n')
					{
						String readingString = stringBuff.toString().trim();
						inner:
						{
							if (readingString.startsWith("#"))
							{
								break inner;
							}
							// Splits at the first '=', so "Title = A=B" stores key "title" with
							// value "A=B"; a later duplicate key replaces the earlier value.
							if (readingString.length() > 2 && readingString.indexOf('=') != -1)
							{
								String key = readingString.substring(0, readingString.indexOf('=')).trim().toLowerCase();
								String value = readingString.substring(readingString.indexOf('=') + 1).trim();
								strings.put(key, value);
							}
						}
						stringBuff.setLength(0);
					}
					else
					{
						stringBuff.append(cBuff[0]);
					}
				}
				else
				{
					finishReading = true;
				}
			}

		} catch (IOException e)
		{
			// Entries read before the error stay in the table.
			System.out.println("Locale::initLocale() " + e);
		} finally
		{
			try
			{
				if (in != null)
					in.close();
			} catch (IOException e)
			{
			}
		}

	}

	/**
	 * 从 Hashtable strings（字符串表）中 根据键（key）查找 对应的值（value），如果找不到，则返回原始key
	 * @param key 要查找的键
	 * @return 对应的翻译文本，或原始 key（如果未找到）
	 */
	public static String translate(String key) {
		String text; // 存储翻译后的文本
		// 1. 在 strings 中根据 key 查找对应的值（未映射时返回 null）
		if ((text = (String) strings.get(key.toLowerCase())) != null) {
			return text; // 找到翻译，返回翻译后的文本
		}
		return key; // 2. 如果没找到翻译，返回原始 key
	}

	public static void clear()
	{
		if (strings != null)
		{
			strings = null;
		}
	}
}
