package br.com.ixvarix.printerproxy;

import br.com.gradeti.fwk.exceptions.MessageKey;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.List;

/**
 * Fonte para workaround da não serialização da {@link GppException} e afins, e possibilitar um retorno mais amigável
 * a produtores de chamadas Vertx.
 */
public enum VertxExceptions {
    I;

    public static final String KEY_PFX = "_reason.key:";

    private static final String LOCAL_MAP = "GPP_VertxExceptions";

    private static final String MSG_SORRY = "Sorry, I could not conclude the operation. Try again. If the problem persists, please contact support team.";

    private Vertx vertx;
    private SecureRandom rnd = new SecureRandom();

    public static VertxExceptions instance() {
        return I;
    }

    public void setVertx(Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Gera um json com propriedades para detalhar a exceção ocorrida e retorna a chave que referencia este json.
     * Esta chave pode ser retornada para o cliente em substituição à exceção original, e poderá ser usada pelo
     * cliente para obter detalhes do erro.
     *
     * Dica: use {@link VertxExceptions#isReasonKey(String)} para identificar se o que foi recebido é uma chave de negócio.
     *
     * @param t a exceção original
     * @return a chave que referencia os detalhes do erro.
     */
    public String handle(Throwable t) {
        // The key is the prefix plus a random int, which may be negative, e.g. "_reason.key:-123".
        // If two errors draw the same int, the later put replaces the earlier detail.
        String causeKey = KEY_PFX + rnd.nextInt();
        JsonObject json = new JsonObject();

        // Only a GppException that carries a message key list exposes details. Every other case
        // gets the generic MSG_SORRY text, so the original message never reaches the caller.
        if (t instanceof GppException) {
            GppException ge = (GppException)t;
            if (ge.getMessageKeyList() != null) {
                json.put("messageKeyList", transformMessageKeyList(ge.getMessageKeyList()));
            } else {
                json.put("message", MSG_SORRY);
            }
        } else {
            json.put("message", MSG_SORRY);
        }

        // setVertx must have been called before this, or sharedData() is called on null and
        // throws.
        LocalMap<String, JsonObject> map = vertx.sharedData().getLocalMap(LOCAL_MAP);
        map.put(causeKey, json);

        // registra um timer para limpar este erro no futuro
        vertx.setTimer(1000*5, h -> {
            // The detail lives for about 5 seconds. If reasonDetail already took the entry, this
            // remove finds nothing.
            map.remove(causeKey);
        });

        return causeKey;
    }

    private JsonArray transformMessageKeyList(List<MessageKey> messageKeyList) {
        JsonArray ja = new JsonArray();

        if (messageKeyList != null) {
            for (MessageKey mk : messageKeyList) {
                JsonObject mkJson = new JsonObject().put("key", mk.getKey());
                // os argumentos precisam ser serializáveis para poderem trafegar via EventBus Vert.x
                if (mk.getArgs() != null) {
                    JsonArray args = new JsonArray();
                    for (Object arg : mk.getArgs()) {
                        // JsonArray keeps numbers, booleans and text as they are; any other argument
                        // goes as its toString, so the arguments are expected to be non-null.
                        if (arg instanceof Number || arg instanceof Boolean || arg instanceof CharSequence) {
                            args.add(arg);
                        } else {
                            args.add(arg.toString()); // força o argumento como string
                        }
                    }
                    mkJson.put("args", args);
                }
                ja.add(mkJson);
            }
        }

        return ja;
    }

    /**
     * Recupera os detalhes do erro armazenado para referenciar a chave recebida. Se não houver, retorna null,
     * ou seja, não há motivo conhecido.
     *
     * Recuperar os detalhes também os remove, portanto não poderão ser recuperados novamente com a mesma chave.
     *
     * @param reasonKey a chave que referencia detalhes do erro gerado.
     * @return os detalhes do erro, se houver, ou null, caso contrário.
     */
    public JsonObject reasonDetail(String reasonKey) {
        LocalMap<String, JsonObject> map = vertx.sharedData().getLocalMap(LOCAL_MAP);
        // Remove rather than get makes each key one-shot, so a second call with the same key
        // returns null.
        return map.remove(reasonKey);
    }

    public boolean isReasonKey(String key) {
        // Only the prefix is checked, so any string starting with KEY_PFX counts, even one that
        // was never issued or has expired.
        return key != null && key.startsWith(KEY_PFX);
    }

}
