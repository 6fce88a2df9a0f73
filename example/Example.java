/*
 * Runs a lazy cache of user names against the server named by args[0] (connection string) and
 * args[1] (parameters), with an in-memory map standing in for the data source. The map backs the
 * fetch functions, identity converters turn the string keys and values to and from strings, and
 * the cache is built for tenant-1, service example-service and cache users. It then reads id 1
 * twice, reads four ids at once (42 is not in the map), invalidates id 1, and closes the cache in
 * a finally block.
 */
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jalrenor.common.cache.LazyMTCacheImpl;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.FetchFunctions;

/**
 * A lazy-loading cache of user names over a Redis or Memcached server. Arguments: the connection
 * string and the parameters, for example redis://127.0.0.1:6379 "mode=single;password=null".
 */
public class Example {
    public static void main(String[] args) {
        // Stands for the caller's database: user ids to names.
        Map<String, String> users = Map.of("1", "alice", "2", "bob", "3", "carol");

        FetchFunctions<String, String> fetchFunctions = FetchFunctions.<String, String>builder()
                .fetch(users::get)
                .fetchMany(ids -> ids.stream().filter(users::containsKey)
                        .collect(Collectors.toMap(id -> id, users::get)))
                .fetchAll(() -> users)
                .build();
        CacheConverters<String, String> converters = CacheConverters.<String, String>builder()
                .keyToStringConverter(id -> id)
                .valueToStringConverter(name -> name)
                .stringToValueConverter(name -> name)
                .build();

        // With fewer than two arguments this line throws ArrayIndexOutOfBoundsException.
        LazyMTCacheImpl<String, String> cache = new LazyMTCacheImpl<>(args[0], args[1], fetchFunctions, converters,
                () -> Optional.of("tenant-1"), "example-service", "users");
        try {
            System.out.println("getValue 1: " + cache.getValue("1"));
            System.out.println("getValue 1 again: " + cache.getValue("1"));
            System.out.println("getValues 1, 2, 3, 42: " + cache.getValues(List.of("1", "2", "3", "42")));
            System.out.println("invalidate 1: " + cache.invalidate("1"));
        } finally {
            // Runs even when a call above throws.
            cache.close();
        }
    }
}
