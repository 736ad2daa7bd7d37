// Stands in for the calendar part of the mail provider's gateway: each account's events kept in
// memory, repeating ones expanded into instances (rid = the instance's own start), in the app's JSON.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarGateway implements GatewayServer.Area {
	/** The one the gateway serves; tests read the stored events here. */
	public static final CalendarGateway INSTANCE = new CalendarGateway();

	/** UTC times, as their Z says; the text order is the time order. Whole days are plain dates. */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	private final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");

	{
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** One stored event: its fields (dtStart/dtEnd of the first instance), changed and removed instances by rid. */
	private static class Series {
		JsonObject event;
		final Map<String, JsonObject> changed = new HashMap<String, JsonObject>();
		final Set<String> removed = new HashSet<String>();
	}

	private final Map<String, Map<String, Series>> calendars = new HashMap<String, Map<String, Series>>();
	private int lastId;

	/** Copies of the account's stored events (one per id, as stored, without instances). */
	public synchronized List<JsonObject> events(String account) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Series series : calendar(account).values()) {
			list.add(series.event.deepCopy());
		}
		return list;
	}

	/**
	 * getCalendars/, getEvents/start/end, storeEvent/ and storeevents/ (POST, the event as body;
	 * they answer every instance of its id within a year of it), removeEvent/id/rid/mod/.
	 */
	public synchronized JsonElement handle(String account, String method, List<String> path, String body) {
		Map<String, Series> calendar = calendar(account);
		String command = path.get(0);
		JsonObject reply = new JsonObject();
		if (command.equals("getCalendars")) {
			JsonObject one = new JsonObject();
			one.addProperty("id", account);
			JsonArray list = new JsonArray();
			list.add(one);
			JsonObject response = new JsonObject();
			response.add("result", list);
			reply.add("calendarResponse", response);
		} else if (command.equals("getEvents")) {
			reply.add("result", instances(calendar.values(), path.get(1), path.get(2)));
		} else if (command.equals("storeEvent") || command.equals("storeevents")) {
			Series series = store(calendar, JsonParser.parseString(body).getAsJsonObject());
			Calendar from = time(GatewayServer.string(series.event, "dtStart"));
			from.add(Calendar.YEAR, -1);
			String to = format.format(new Date(from.getTimeInMillis() + 2L * 366 * 24 * 3600 * 1000));
			reply.add("result", instances(Collections.singleton(series), format.format(from.getTime()), to));
		} else if (command.equals("removeEvent")) {
			Series series = calendar.get(path.get(1));
			if (series != null && "1".equals(path.get(3)) && !"null".equals(path.get(2))) {
				series.removed.add(path.get(2));
			} else if (series != null) {
				calendar.remove(path.get(1));
			}
			reply.addProperty("result", series != null);
		} else {
			throw new IllegalArgumentException("unknown command " + command);
		}
		return reply;
	}

	/**
	 * No or an unknown id: a new event under a new id. rid with mod "1": that instance changes.
	 * Otherwise the whole event changes; a change made on an instance moves every instance by the
	 * same amount.
	 */
	private Series store(Map<String, Series> calendar, JsonObject event) {
		String id = GatewayServer.string(event, "id");
		String rid = GatewayServer.string(event, "rid");
		Series series = id == null ? null : calendar.get(id);
		if (series != null && rid != null && "1".equals(GatewayServer.string(event, "mod"))) {
			series.changed.put(rid, event);
			return series;
		}
		if (series == null) {
			series = new Series();
			event.addProperty("id", "e" + (++lastId));
			calendar.put(GatewayServer.string(event, "id"), series);
		} else if (rid != null) {
			long duration = millis(GatewayServer.string(event, "dtEnd")) - millis(GatewayServer.string(event, "dtStart"));
			long start = millis(GatewayServer.string(series.event, "dtStart")) + millis(GatewayServer.string(event, "dtStart")) - millis(rid);
			event.addProperty("dtStart", format.format(new Date(start)));
			event.addProperty("dtEnd", format.format(new Date(start + duration)));
		}
		event.remove("rid");
		event.remove("mod");
		series.event = event;
		series.changed.clear();
		series.removed.clear();
		return series;
	}

	/** Every instance that starts before to and ends after from. */
	private JsonArray instances(Collection<Series> all, String from, String to) {
		JsonArray list = new JsonArray();
		for (Series series : all) {
			String frequency = GatewayServer.string(series.event, "frequency");
			if (frequency == null) {
				if (overlaps(series.event, from, to)) {
					list.add(series.event.deepCopy());
				}
				continue;
			}
			String until = GatewayServer.string(series.event, "until");
			Calendar first = time(GatewayServer.string(series.event, "dtStart"));
			long duration = millis(GatewayServer.string(series.event, "dtEnd")) - millis(GatewayServer.string(series.event, "dtStart"));
			for (int n = 0; n < 1000; n++) {
				Calendar start = (Calendar) first.clone();
				start.add(field(frequency), n);
				String rid = format.format(start.getTime());
				if (rid.compareTo(to) >= 0 || (until != null && rid.compareTo(until) > 0)) {
					break;
				}
				JsonObject instance;
				if (series.changed.containsKey(rid)) {
					instance = series.changed.get(rid).deepCopy();
				} else {
					instance = series.event.deepCopy();
					instance.addProperty("dtStart", rid);
					instance.addProperty("dtEnd", format.format(new Date(start.getTimeInMillis() + duration)));
				}
				instance.addProperty("rid", rid);
				if (!series.removed.contains(rid) && overlaps(instance, from, to)) {
					list.add(instance);
				}
			}
		}
		return list;
	}

	private static boolean overlaps(JsonObject event, String from, String to) {
		return GatewayServer.string(event, "dtStart").compareTo(to) < 0 && GatewayServer.string(event, "dtEnd").compareTo(from) > 0;
	}

	private static int field(String frequency) {
		if (frequency.equals("DAILY")) {
			return Calendar.DATE;
		} else if (frequency.equals("WEEKLY")) {
			return Calendar.WEEK_OF_YEAR;
		} else if (frequency.equals("MONTHLY")) {
			return Calendar.MONTH;
		}
		return Calendar.YEAR;
	}

	private Calendar time(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis(date));
		return calendar;
	}

	/** yyyyMMdd'T'HHmmss'Z', or yyyyMMdd for a whole day. */
	private long millis(String date) {
		try {
			return (date.length() <= 8 ? day : format).parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + date, e);
		}
	}

	private Map<String, Series> calendar(String account) {
		if (!calendars.containsKey(account)) {
			calendars.put(account, new LinkedHashMap<String, Series>());
		}
		return calendars.get(account);
	}
}
