/*
 * Keeps a persisted, size-capped JSON queue of sales, saved as one string through SecureStore.
 * validate checks a sale before enqueue stores it as a "pending" event holding a copy of the
 * payload. acknowledge turns a matching pending event into "committed" only when the server
 * receipt agrees with the payload's id, item count and total. pending returns copies of the
 * payloads still awaiting a receipt. Each write is read back to confirm it was kept, and the three
 * queue methods are synchronized on the class so their read-modify-write steps do not interleave
 * within the process.
 */
package it.alviro.vendite.dev;

import android.app.Activity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted queue of sales waiting for a server receipt; committed events stay in the list and
 * count toward LIMIT until a full list drops its oldest committed event to make room.
 */
public final class AtomicSaleOutbox {
  private static final String STORE = "pt_atomic_sale_outbox_v1", KEY = "events";
  /**
   * Caps stored events of either state; read rejects a stored list longer than this as
   * inconsistent.
   */
  private static final int LIMIT = 100;
  private static final Set<String> KINDS = Set.of("comics", "books", "music", "movies", "games");
  private static final Set<String> PAYMENTS = Set.of("contanti", "paypal", "satispay", "bonifico", "altro");
  private AtomicSaleOutbox() {}

  /**
   * Accepts only strings whose parsed UUID prints back identically, so an uppercase form is
   * rejected after parsing; malformed text makes UUID.fromString throw IllegalArgumentException.
   */
  private static String uuid(Object value) {
    if (!(value instanceof String)) throw new IllegalArgumentException("UUID mancante");
    UUID id = UUID.fromString((String) value);
    if (!id.toString().equals(value)) throw new IllegalArgumentException("UUID non canonico");
    return id.toString();
  }
  /**
   * Allows at most two decimals, no negatives and at most 1,000,000.00, with zero refused when
   * positive is set; "5" becomes 5.00 and "5.001" fails on scale 3, so setScale never needs to
   * round.
   */
  private static BigDecimal amount(Object value, boolean positive) {
    if (!(value instanceof String)) throw new IllegalArgumentException("Importi EUR come stringhe decimali");
    BigDecimal m = new BigDecimal((String) value);
    if (m.scale() > 2 || m.signum() < 0 || (positive && m.signum() == 0) || m.compareTo(new BigDecimal("1000000.00")) > 0)
      throw new IllegalArgumentException("Importo non valido");
    return m.setScale(2, RoundingMode.UNNECESSARY);
  }
  /**
   * Returns nothing; payment problems throw SecurityException and every other rejection throws
   * IllegalArgumentException.
   */
  public static void validate(JSONObject sale) {
    if (sale == null) throw new IllegalArgumentException("Vendita mancante");
    uuid(sale.opt("id"));
    if (!Boolean.TRUE.equals(sale.opt("payment_confirmed"))) throw new SecurityException("Pagamento non confermato");
    if (!PAYMENTS.contains(sale.optString("payment_method", ""))) throw new SecurityException("Metodo non approvato: scambi esclusi");
    if (sale.optString("event_label", "").length() > 120) throw new IllegalArgumentException("Evento troppo lungo");
    JSONArray items = sale.optJSONArray("items");
    if (items == null || items.length() < 1 || items.length() > 100) throw new IllegalArgumentException("Numero schede non valido");
    BigDecimal total = BigDecimal.ZERO; Set<String> unique = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i); if (item == null) throw new IllegalArgumentException("Scheda mancante");
      String kind = item.optString("kind", ""); if (!KINDS.contains(kind)) throw new IllegalArgumentException("Collezione non riconosciuta");
      String guid = uuid(item.opt("db_guid")); Object local = item.opt("local_id"), version = item.opt("expected_version");
      // local_id must be a boxed Integer, and expected_version must be a whole number of at least
      // 1: 2.0 passes, while 2.5 fails because its double and long values differ.
      if (!(local instanceof Integer) || !(version instanceof Number) || ((Number) version).longValue() < 1 || ((Number) version).doubleValue() != ((Number) version).longValue())
        throw new IllegalArgumentException("Versione o identita scheda non valida");
      if (!unique.add(kind + "/" + guid + "/" + local)) throw new IllegalArgumentException("Stesso QR due volte");
      total = total.add(amount(item.opt("unit_price"), false));
    }
    // compareTo ignores scale, so unit prices "4.50" and "5.50" sum to 10.00 and match a
    // total_paid of "10".
    if (total.compareTo(amount(sale.opt("total_paid"), true)) != 0) throw new IllegalArgumentException("Totale e quote differenti");
  }

  /**
   * A missing entry reads as "[]"; IllegalStateException passes through unchanged, and any other
   * failure is wrapped in one.
   */
  private static JSONArray read(Activity activity) {
    try {
      JSONArray value = new JSONArray(SecureStore.get(activity, STORE, KEY, "[]"));
      if (value.length() > LIMIT) throw new IllegalStateException("Archivio non consistente");
      return value;
    } catch (IllegalStateException exception) { throw exception; }
    catch (Exception exception) { throw new IllegalStateException("Archivio vendite cifrate non leggibile", exception); }
  }

  public static synchronized void enqueue(Activity activity, JSONObject sale) {
    validate(sale);
    JSONArray events = read(activity);
    // Runs only while the list is full, removing committed events from the oldest end; i--
    // revisits the shifted slot, and the loop stops as soon as there is room, so pending events
    // are never dropped.
    for (int i = 0; events.length() >= LIMIT && i < events.length(); i++) {
      JSONObject event = events.optJSONObject(i);
      if (event != null && "committed".equals(event.optString("state"))) events.remove(i--);
    }
    if (events.length() >= LIMIT) throw new IllegalStateException("Coda piena: sincronizza le vendite");
    // Non-empty and canonical, since validate already checked it.
    String id = sale.optString("id");
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.optJSONObject(i);
      if (event == null) throw new IllegalStateException("Coda corrotta");
      if (id.equals(event.optString("id"))) throw new IllegalStateException("Vendita gia in coda: riutilizza quella");
    }
    try {
      // The payload is copied through its string form, so later changes to the caller's object do
      // not alter the queued sale.
      events.put(new JSONObject().put("id", id).put("state", "pending").put("created_at", System.currentTimeMillis()).put("payload", new JSONObject(sale.toString())));
      if (!SecureStore.put(activity, STORE, KEY, events.toString())) throw new IllegalStateException("Salvataggio cifrato non riuscito");
      // Reading back checks that the stored list has the expected length and ends with the new id.
      JSONArray verify = read(activity);
      if (verify.length() != events.length() || !id.equals(verify.getJSONObject(verify.length() - 1).getString("id"))) throw new IllegalStateException("Verifica della coda fallita");
    } catch (IllegalStateException exception) { throw exception; } catch (Exception exception) { throw new IllegalStateException("Impossibile salvare la vendita in coda", exception); }
  }

  public static synchronized void acknowledge(Activity activity, String id, JSONObject receipt) {
    try {
      // Repeating an acknowledgement for an already committed event returns quietly.
      id = uuid(id); JSONArray events = read(activity);
      for (int i = 0; i < events.length(); i++) {
        JSONObject event = events.optJSONObject(i); if (event == null) throw new IllegalStateException("Coda corrotta");
        if (!id.equals(event.optString("id"))) continue;
        if ("committed".equals(event.optString("state"))) return;
        if (!"pending".equals(event.optString("state"))) throw new IllegalStateException("Stato evento non valido");
        JSONObject payload = event.getJSONObject("payload"); validate(payload);
        // A malformed receipt total makes amount throw IllegalArgumentException, not
        // SecurityException.
        if (receipt == null || !"committed".equals(receipt.optString("state")) || !receipt.optBoolean("stock_updated", false)
            || !id.equals(receipt.optString("sale_id", "")) || receipt.optInt("item_count", -1) != payload.getJSONArray("items").length()
            || amount(receipt.optString("total", ""), true).compareTo(amount(payload.opt("total_paid"), true)) != 0)
          throw new SecurityException("Ricevuta server non coerente");
        event.put("state", "committed").put("receipt", new JSONObject(receipt.toString()));
        if (!SecureStore.put(activity, STORE, KEY, events.toString())) throw new IllegalStateException("Verifica ricezione non conservata");
        // Rechecks the same index i, which is valid because nothing was removed before saving.
        JSONArray verify = read(activity); if (!"committed".equals(verify.getJSONObject(i).optString("state"))) throw new IllegalStateException("Conferma server non persistita");
        return;
      }
      throw new IllegalArgumentException("UUID vendita assente dalla coda");
    } catch (RuntimeException exception) { throw exception; } catch (Exception exception) { throw new IllegalStateException("ACK non applicato", exception); }
  }

  /**
   * Each pending payload is validated again before copying, and any state other than pending or
   * committed aborts the whole call.
   */
  public static synchronized JSONArray pending(Activity activity) {
    JSONArray result = new JSONArray(), events = read(activity);
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.optJSONObject(i); if (event == null) throw new IllegalStateException("Coda corrotta");
      if ("pending".equals(event.optString("state"))) {
        JSONObject payload = event.optJSONObject("payload"); if (payload == null) throw new IllegalStateException("Payload mancante");
        validate(payload); try { result.put(new JSONObject(payload.toString())); } catch (JSONException exception) { throw new IllegalStateException("Payload pendente non valido", exception); }
      } else if (!"committed".equals(event.optString("state"))) throw new IllegalStateException("Stato coda sconosciuto");
    }
    return result;
  }
}
