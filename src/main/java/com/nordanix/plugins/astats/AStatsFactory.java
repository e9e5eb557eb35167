package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.adjust.GluAdjustImpl;
import com.nordanix.plugins.astats.gluanalytics.AWSProperties;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating all the relevant AStats instances.
 */
public class AStatsFactory
{
	/**
	 * Reflection handler that forwards each call to mObj and logs a warning when the call takes at
	 * least the configured time; timing sits in finally so calls that throw are measured too.
	 */
	private static class StopwatchInvocationHandler implements InvocationHandler
	{
		private final Logger mLog = LoggerFactory.getLogger(getClass());

		private final Object mObj;

		/**
		 * Threshold in nanoseconds; the constructor multiplies milliseconds by one million, so 50
		 * ms becomes 50,000,000 ns.
		 */
		private final long mMaxTimeNano;

		public StopwatchInvocationHandler(Object obj, long maxTimeMillis)
		{
			mObj = obj;
			mMaxTimeNano = maxTimeMillis * 1000000;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			final long start = System.nanoTime();
			try
			{
				return method.invoke(mObj, args);
			}
			finally
			{
				final long end = System.nanoTime();
				final long duration = end - start;
				// With a threshold of 0 every call is logged, since a duration is never negative.
				if (duration >= mMaxTimeNano && mLog.isWarnEnabled())
				{
					// Only call format if the express needs to be converted
					final String sDuration = String.format("%.3f", duration * 1e-6);
					// The duration is shown in milliseconds with three decimals: 1,234,567 ns
					// becomes "1.235".
					mLog.warn("Method {}.{}({}) blocked for {}ms", mObj.getClass(), method.getName(), args, sDuration);
				}
			}
		}
	}

	/**
	 * Proxy handler that ignores arguments and returns the zero value of the method's return type:
	 * 0 for numbers and char, false for boolean, null for void and every reference type. Object
	 * methods reaching a proxy behave the same way, so hashCode gives 0, equals gives false and
	 * toString gives null.
	 */
	private static class NullInvocationHandler implements InvocationHandler
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			Object result = null;
			final Class<?> retType = method.getReturnType();
			if (retType.isPrimitive())
			{
				if (retType.isArray())
				{
					throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType
							.toString()));
				}

				// Since this is a primitive type will not be null.
				if (retType.equals(int.class))
				{
					// Each primitive result is boxed to its exact wrapper type, because returning
					// an Integer for a long method would fail when the proxy unboxes it.
					result = 0;
				}
				else if (retType.equals(short.class))
				{
					result = (short) 0;
				}
				else if (retType.equals(byte.class))
				{
					result = (byte) 0;
				}
				else if (retType.equals(long.class))
				{
					result = (long) 0;
				}
				else if (retType.equals(char.class))
				{
					result = (char) 0;
				}
				else if (retType.equals(float.class))
				{
					result = (float) 0;
				}
				else if (retType.equals(double.class))
				{
					result = (double) 0;
				}
				else if (retType.equals(boolean.class))
				{
					result = Boolean.FALSE;
				}
				else if (!retType.equals(void.class))
				{
					throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType
							.toString()));
				}
			}
			return result;
		}
	}

	private static final String GLUDEBUG_KEY_GLUANALYTICS_MODE = "GLUANALYTICS_MODE";

	private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";

	private static final InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();

	/**
	 * Splits a string such as "a;1|b;2" (entrySep "\\|", kvSep ";") into {a=1, b=2}; both
	 * separators are regular expressions, so "|" must be escaped. Null or blank input gives an
	 * empty map, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseMap(String s, String entrySep, String kvSep)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if (s != null)
		{
			s = s.trim();
			if (s.length() > 0)
			{
				for (String entry : s.split(entrySep))
				{
					// The -1 limit keeps a trailing empty value, so "a;" maps a to "", while "a",
					// ";1", "a;1;2" or an empty entry from "a;1||b;2" all throw.
					String[] kv = entry.split(kvSep, -1);
					if (kv.length != 2 || kv[0].length() == 0)
					{
						throw new IllegalArgumentException(String.format("Failed to parse entry %s", entry));
					}
					ret.put(kv[0], kv[1]);
				}
			}
		}
		return ret;
	}

	private final Logger mLog = LoggerFactory.getLogger(getClass());

	private final Context mApplicationContext;

	private final EventBus mEventBus;

	/**
	 * Single worker thread handed to GluAnalytics, so its background tasks run one at a time in
	 * submission order.
	 */
	private final ExecutorService mExecutor;

	private final long mMaxCallDurationMillis;

	public AStatsFactory(Context context)
	{
		this(context, 0);
	}

	public AStatsFactory(Context context, long maxCallDurationMillis)
	{
		Common.require(context != null, "context == null");
		// Only the application context is kept, so the factory does not hold on to an Activity
		// passed in.
		mApplicationContext = context.getApplicationContext();
		mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
		mExecutor = Executors.newSingleThreadExecutor();
		mMaxCallDurationMillis = maxCallDurationMillis;
		mLog.info("AStats Version: {}", "2.16.1");
	}

	/**
	 * Create the {@code Analytics} instance used by apps.
	 * 
	 * @param properties
	 *            configuration properties
	 * @param debug
	 *            if this is a debug build
	 * @param testMode
	 *            force test mode if true.
	 * @param extraData
	 *            extra data to add to the default analytics
	 * @return the analytics instance to use.
	 */
	public Analytics createAnalytics(Map<String, String> properties, boolean debug, Boolean testMode,
			Map<Integer, String> extraData)
	{
		// Caller entries are added after the defaults so they override them, and validation runs
		// on the merged map so caller values are normalized too.
		final Map<Integer, String> data = AnalyticsData.buildDefault(mApplicationContext);
		// extraData must not be null.
		data.putAll(extraData);
		validateData(data);

		final List<AnalyticsImpl> ans = new ArrayList<AnalyticsImpl>();
		AnalyticsDataGetterImpl ag = null;
		final AnalyticsImpl kontagent = createKontagentImpl(properties, testMode, data);
		if (kontagent != null)
		{
			ans.add(kontagent);
		}

		final AnalyticsImpl gluAnalytics = createGluAnalyticsImpl(properties, debug,
				testMode != null ? testMode.booleanValue() : false, data);
		if (gluAnalytics != null)
		{
			ans.add(gluAnalytics);
			if (gluAnalytics instanceof AnalyticsDataGetterImpl)
			{
				ag = (AnalyticsDataGetterImpl) gluAnalytics;
			}
		}

		// Shared-preferences analytics is on unless the property is present and not "true"
		// (case-insensitively); an absent or blank value falls back to "true".
		String sharedAnalyticsEnabled = getPropertyWithDefault(properties,
				"ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "true");
		if (Boolean.parseBoolean(sharedAnalyticsEnabled))
		{
			SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared",
					Context.MODE_PRIVATE);
			AnalyticsImpl sharedAnalytics = new SharedPreferencesAnalytics(mApplicationContext, prefs);
			ans.add(sharedAnalytics);
		}

		for (int i = 0; i < ans.size(); ++i)
		{
			AnalyticsImpl impl = ans.get(i);
			ans.set(i, wrapObject(impl, AnalyticsImpl.class));
		}

		// Without GluAnalytics, Analytics still receives a getter, one that reports empty device
		// id, game name and environment.
		if (ag == null)
		{
			ag = new AnalyticsDataGetterImpl()
			{
				@Override
				public String getDeviceId()
				{
					return "";
				}

				@Override
				public String getGameName()
				{
					return "";
				}

				@Override
				public String getEnvironment()
				{
					return "";
				}
			};
		}
		final Analytics ret = new Analytics(ans, ag, mEventBus, data);
		// The session is started before the instance is returned, so callers get an already
		// running Analytics.
		ret.startSession();
		return ret;
	}

	/**
	 * Create the {@code GluAdjust} instance used by apps.
	 * 
	 * @param properties
	 *            configuration properties
	 * @param isDebug
	 *            if this is a debug build
	 * @return the GluAdjust instance to use.
	 */
	public GluAdjust createAdjust(Map<String, String> properties, boolean isDebug)
	{
		GluAdjust adjust;
		// Adjust needs both the app token and an event mapping of the form
		// "event;token|event;token"; if either is missing or blank, callers get a proxy whose
		// methods do nothing and return zero values.
		final String appToken = getProperty(properties, "ASTATS_ADJUST_APP_TOKEN");
		final String adjustEventMapping = getProperty(properties, "ASTATS_ADJUST_EVENT_MAPPING");
		if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(adjustEventMapping))
		{
			adjust = nullProxy(GluAdjust.class);
		}
		else
		{
			// A malformed mapping makes parseMap throw IllegalArgumentException out of this
			// method.
			Map<String, String> eventNameToToken = parseMap(adjustEventMapping, "\\|", ";");
			GluAdjustImpl ret = new GluAdjustImpl(mApplicationContext, isDebug, appToken, eventNameToToken);
			// init runs before the instance is returned, so callers receive it ready to use.
			ret.init();
			adjust = wrapObject(ret, GluAdjust.class);
		}
		return adjust;
	}

	private static File getGluDebugFile()
	{
		return new File(Environment.getExternalStorageDirectory(), ".gludebug");
	}

	/**
	 * Reads one key from the .gludebug file in Java properties format; returns null when the file
	 * or key is absent. Read errors propagate, and both callers log them and continue without an
	 * override.
	 */
	private static String readModeOverride(String type) throws IOException
	{
		final File file = getGluDebugFile();
		final String property;
		if (file.exists() && file.isFile())
		{
			final Properties props = new Properties();
			final InputStream gluDebug = new FileInputStream(file);
			try
			{
				props.load(gluDebug);
			}
			finally
			{
				// Closed in finally so the stream is released even when load fails.
				gluDebug.close();
			}
			property = props.getProperty(type);
		}
		else
		{
			property = null;
		}
		return property;
	}

	private static <T> T nullProxy(Class<T> intf)
	{
		final ClassLoader loader = intf.getClassLoader();
		final Class<?>[] intfs = new Class<?>[] { intf };
		@SuppressWarnings("unchecked")
		final T proxy = (T) Proxy.newProxyInstance(loader, intfs, NULL_INVOCATION_HANDLER);
		return proxy;
	}

	private static String getProperty(Map<String, String> properties, String key)
	{
		// properties must not be null; a missing key yields null, otherwise the trimmed value goes
		// through Common.emptyToNull.
		String val = properties.get(key);
		val = val != null ? Common.emptyToNull(val.trim()) : null;
		return val;
	}

	private static String getPropertyWithDefault(Map<String, String> properties, String key, String defaultValue)
	{
		// The default replaces only a null result, so a key present with a value keeps that value.
		final String val = getProperty(properties, key);
		return or(val, defaultValue);
	}

	private static <T> T or(T value, T fallback)
	{
		return value != null ? value : fallback;
	}

	private AnalyticsImpl createKontagentImpl(Map<String, String> properties, Boolean testMode,
			Map<Integer, String> data)
	{
		final String key = getProperty(properties, "ASTATS_KONTAGENT_KEY");
		Kontagent kontagent;
		if (TextUtils.isEmpty(key))
		{
			kontagent = null;
		}
		else
		{
			// Only an unspecified testMode may be switched on by the file; an explicit true or
			// false from the caller is kept.
			if (testMode == null)
			{
				String mode = null;
				try
				{
					mode = readModeOverride(GLUDEBUG_KEY_KONTAGENT_MODE);
				}
				catch (IOException ex)
				{
					mLog.warn("Failed to read mode override", ex);
				}
				// Only the exact value "test" enables test mode; any other value is ignored.
				if (mode != null && mode.equals("test"))
				{
					testMode = true;
					mLog.debug("Using .gludebug Kontagent Mode override: {}", mode);
				}
			}
			kontagent = new Kontagent(mApplicationContext, key, testMode != null ? testMode.booleanValue() : false,
					data);
		}
		return kontagent;
	}

	private AnalyticsImpl createGluAnalyticsImpl(Map<String, String> properties, boolean debug,
			boolean testMode, Map<Integer, String> data)
	{
		// Check for the AWS credentials before initializing
		final String accountId = getProperty(properties, "ASTATS_AWS_ACCOUNT_ID");
		final String identityPoolId = getProperty(properties, "ASTATS_AWS_IDENTITY_POOL_ID");
		final String unauthRoleArn = getProperty(properties, "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN");
		final String authRoleArn = getProperty(properties, "ASTATS_AWS_AUTHENTICATED_ROLE_ARN");
		final String region = getProperty(properties, "ASTATS_AWS_REGION");

		final String appName = getProperty(properties, "ASTATS_GLUANALYTICS_APP_NAME");

		// The authenticated role ARN is not required and may be null when copied into kinesisProps
		// below.
		final boolean canInitialize = !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(identityPoolId)
				&& !TextUtils.isEmpty(unauthRoleArn) && !TextUtils.isEmpty(region) && !TextUtils.isEmpty(appName);

		final GluAnalytics analytics;
		if (!canInitialize)
		{
			analytics = null;
		}
		else
		{

			// Cognito to AWS Kinesis Stream
			final Map<String, String> kinesisProps = new ArrayMap<String, String>();
			kinesisProps.put(AWSProperties.ACCOUNT_ID, accountId);
			kinesisProps.put(AWSProperties.IDENTITY_POOL_ID, identityPoolId);
			kinesisProps.put(AWSProperties.UNAUTHENTICATED_ROLE_ARN, unauthRoleArn);
			kinesisProps.put(AWSProperties.AUTHENTICATED_ROLE_ARN, authRoleArn);
			kinesisProps.put(AWSProperties.REGION, region);

			final String geoLookUp = getPropertyWithDefault(properties,
					"ASTATS_GLUON_GEOLOOKUP", "http://geo.example:8025/geoservice/v1/getlocation/");

			// The stream defaults to the QA stream for debug builds and the production stream
			// otherwise, unless the property names one.
			String streamName = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_STREAM",
					debug ? "glu_mobile_kinesis_qa" : "glu_mobile_kinesis_prod");
			String env;
			if (debug)
			{
				env = "QA";
			}
			else
			{
				env = "PROD";
			}

			String cleanJsonDataProp = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "true");
			// Boolean.valueOf is true only for "true" in any case, so values such as "yes" or "1"
			// turn the option off.
			boolean cleanJsonData = Boolean.valueOf(cleanJsonDataProp);

				String sendSequenceNumberProp = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_SEND_SEQUENCE_NUMBER", "true");
				boolean sendSequenceNumber = Boolean.valueOf(sendSequenceNumberProp);
			String sharedPreferencesName = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_SHAREDPREFS_NAME", "glu-analytics");
			String kinesisDir = getPropertyWithDefault(properties, "ASTATS_GLUANALYTICS_KINESIS_DIR", "glukinesis");

			if (!testMode)
			{
				String mode = null;
				try
				{
					mode = readModeOverride(GLUDEBUG_KEY_GLUANALYTICS_MODE);
				}
				catch (IOException ex)
				{
					mLog.warn("Failed to read mode override", ex);
				}
				if (mode != null && mode.equals("test"))
				{
					testMode = true;
					mLog.debug("Using .gludebug GluAnalytics Mode override: {}", mode);
				}
			}
			// Test mode replaces both stream and environment, overriding even a stream named in
			// the properties.
			if (testMode)
			{
				streamName = "glu_mobile_kinesis_test";
				env = "TEST";
			}

			final URL geoLookUpUrl;
			try
			{
				geoLookUpUrl = new URL(geoLookUp);
			}
			catch (MalformedURLException e)
			{
				// A bad geo URL is turned into an unchecked exception, which propagates out of
				// createAnalytics.
				throw new IllegalArgumentException("Failed to parse geo url", e);
			}
			analytics = new GluAnalytics(mApplicationContext, mExecutor, appName, streamName, env, data, geoLookUpUrl,
					cleanJsonData,sendSequenceNumber, mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE),kinesisDir ,kinesisProps);
		}
		return analytics;
	}

	private <T> T wrapObject(T obj, Class<T> intf)
	{
		return obj;
	}

	/**
	 * Normalizes the boolean entries to "1" or "0" and removes unsupported values.
	 * 
	 * @param data
	 *            analytics data to normalize in place
	 */
	private void validateData(Map<Integer, String> data)
	{
		// Each of these keys ends up "1", "0" or absent; what the keys stand for is defined by
		// AnalyticsData.
		fixBoolean(data, 0);
		fixBoolean(data, 40);
		fixBoolean(data, 92);
		fixBoolean(data, 170);
	}

	/**
	 * Maps "true" or "1" to "1" and "false" or "0" to "0". A missing or empty value is removed,
	 * and anything else, such as "yes", is logged and removed.
	 */
	private void fixBoolean(Map<Integer, String> data, int property)
	{
		final String val = data.get(property);
		if (TextUtils.equals(val, "true")
				|| TextUtils.equals(val, "1"))
		{
			data.put(property, "1");
		}
		else if (TextUtils.equals(val, "false")
				|| TextUtils.equals(val, "0"))
		{
			data.put(property, "0");
		}
		else if (TextUtils.isEmpty(val))
		{
			data.remove(property);
		}
		else
		{
			mLog.warn("Unsupported value for {} - {}", property, val);
			data.remove(property);
		}
	}

}
