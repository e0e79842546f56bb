package app.base.core.data.file;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that keeps its own fields in one JSON file under the app's files dir. The path is
 * the directory levels (addDirectory appends one, setDirectory sets one) and mLocalFileName,
 * which subclasses fill in generateLocalFullPath. Fields of the subclasses are written when they
 * hold numbers, booleans, strings, JSON, or lists and maps of those; other fields are left out.
 */
public class PersistentObject
{
	protected int mLevel;
	protected String mLocalFileName = "";
	protected String mDecryptedLocalFileName = "";
	private final ArrayList<String> directories = new ArrayList<String>();
	private final ArrayList<String> decryptedDirectories = new ArrayList<String>();
	private final ArrayList<String> ignoreFields = new ArrayList<String>();
	private final HashMap<String, String> renameFields = new HashMap<String, String>();

	protected final void addDirectory(String name)
	{
		directories.add(name);
	}

	protected final void setDirectory(String name, int level)
	{
		setLevel(directories, name, level);
	}

	protected final void addDecryptedDirectory(String name)
	{
		decryptedDirectories.add(name);
	}

	protected final void setDecryptedDirectory(String name, int level)
	{
		setLevel(decryptedDirectories, name, level);
	}

	private static void setLevel(ArrayList<String> list, String name, int level)
	{
		while (list.size() <= level)
		{
			list.add("");
		}

		list.set(level, name);
	}

	protected final void addIgnoreField(String fieldName)
	{
		ignoreFields.add(fieldName);
	}

	/**
	 * The field fieldName is stored under the key storedName.
	 */
	protected final void addRenameField(String storedName, String fieldName)
	{
		renameFields.put(fieldName, storedName);
	}

	/**
	 * Fills in the file name; false when the object has nothing to name its file by.
	 */
	public boolean generateLocalFullPath()
	{
		return mLocalFileName.length() > 0;
	}

	public final String getPath()
	{
		if (!generateLocalFullPath() || !AppUtils.isReady())
		{
			return "";
		}

		File dir = AppUtils.getBaseDir();

		for (String name : directories)
		{
			if (name.length() > 0)
			{
				dir = new File(dir, name);
			}
		}

		return new File(dir, mLocalFileName).getPath();
	}

	public boolean saveFile()
	{
		String path = getPath();

		if (path.length() == 0)
		{
			EmoticonTextHelper.logError();
			return false;
		}

		try
		{
			JSONObject json = new JSONObject();

			for (Field field : getFields())
			{
				Object value = toJson(field.get(this));

				if (value != null)
				{
					json.put(storedName(field), value);
				}
			}

			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);

			try
			{
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				out.close();
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			EmoticonTextHelper.logError();
			return false;
		}
	}

	public boolean readFromFile()
	{
		String path = getPath();

		if (path.length() == 0 || !new File(path).isFile())
		{
			return false;
		}

		try
		{
			FileInputStream in = new FileInputStream(path);
			byte[] data;

			try
			{
				data = in.readAllBytes();
			}
			finally
			{
				in.close();
			}

			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));

			for (Field field : getFields())
			{
				String key = storedName(field);

				if (json.has(key))
				{
					setField(field, json.get(key));
				}
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			EmoticonTextHelper.logError();
			return false;
		}
	}

	public boolean removeFile()
	{
		String path = getPath();

		return path.length() > 0 && new File(path).delete();
	}

	private String storedName(Field field)
	{
		String name = renameFields.get(field.getName());

		return name != null ? name : field.getName();
	}

	private ArrayList<Field> getFields()
	{
		ArrayList<Field> fields = new ArrayList<Field>();
		ArrayList<String> names = new ArrayList<String>();

		for (Class<?> type = getClass(); type != PersistentObject.class; type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				int modifiers = field.getModifiers();

				// A subclass's field hides a superclass's field of the same name. A field is ignored
				// under its name or under the name with an "m" prefix ("mGroupInited" for groupInited).
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| ignoreFields.contains(field.getName()) || names.contains(field.getName())
						|| ignoreFields.contains("m" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1)))
				{
					continue;
				}

				field.setAccessible(true);
				fields.add(field);
				names.add(field.getName());
			}
		}

		return fields;
	}

	/**
	 * The JSON form of a value, or null when it has none.
	 */
	private static Object toJson(Object value) throws JSONException
	{
		if (value instanceof Number || value instanceof Boolean || value instanceof String
				|| value instanceof JSONObject || value instanceof JSONArray)
		{
			return value;
		}

		if (value instanceof List)
		{
			JSONArray array = new JSONArray();

			for (Object item : (List) value)
			{
				Object itemJson = toJson(item);

				if (itemJson == null)
				{
					return null;
				}

				array.put(itemJson);
			}

			return array;
		}

		if (value instanceof Map)
		{
			JSONObject object = new JSONObject();

			for (Object entry : ((Map) value).entrySet())
			{
				Object itemJson = toJson(((Map.Entry) entry).getValue());

				if (itemJson == null)
				{
					return null;
				}

				object.put(String.valueOf(((Map.Entry) entry).getKey()), itemJson);
			}

			return object;
		}

		return null;
	}

	/**
	 * A value read from JSON as the SDK keeps it: whole numbers as Long, arrays as ArrayList and
	 * objects as HashMap.
	 */
	private static Object fromJson(Object value) throws JSONException
	{
		if (value instanceof Integer || value instanceof Long)
		{
			return ((Number) value).longValue();
		}

		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			ArrayList list = new ArrayList();

			for (int i = 0; i < array.length(); i++)
			{
				list.add(fromJson(array.get(i)));
			}

			return list;
		}

		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			HashMap map = new HashMap();

			for (Iterator<String> keys = object.keys(); keys.hasNext();)
			{
				String key = keys.next();
				map.put(key, fromJson(object.get(key)));
			}

			return map;
		}

		return value == JSONObject.NULL ? null : value;
	}

	private void setField(Field field, Object value) throws Exception
	{
		Class<?> type = field.getType();

		if (type == long.class)
		{
			field.setLong(this, ((Number) value).longValue());
		}
		else if (type == int.class)
		{
			field.setInt(this, ((Number) value).intValue());
		}
		else if (type == double.class)
		{
			field.setDouble(this, ((Number) value).doubleValue());
		}
		else if (type == float.class)
		{
			field.setFloat(this, ((Number) value).floatValue());
		}
		else if (type == boolean.class)
		{
			field.setBoolean(this, (Boolean) value);
		}
		else if (type == JSONObject.class || type == JSONArray.class || type == String.class)
		{
			field.set(this, value == JSONObject.NULL ? null : value);
		}
		else if (type.isAssignableFrom(ArrayList.class) || type.isAssignableFrom(HashMap.class))
		{
			field.set(this, fromJson(value));
		}
	}
}
