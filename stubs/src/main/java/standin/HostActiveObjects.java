// Stand-in for Jira's ActiveObjects service, which is not served: hands each call on to activeobjects-core's
// EntityManager on an H2 database, with the upper-case underscore table and column names that Jira uses.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.sql.Connection;
import java.sql.SQLException;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Tables get only their upper-case underscore names here, without the AO_ and hash prefix that
 * Jira's ActiveObjects puts on each plugin's tables, so table names written in raw SQL differ
 * between the two.
 */
public class HostActiveObjects implements ActiveObjects {

    private interface Sql<T> {
        T run() throws SQLException;
    }

    /** An H2 database that is shut down when ActiveObjects disposes of it. */
    private static class H2DataSource extends JdbcDataSource implements DisposableDataSource {
        public void dispose() {
            unchecked(() -> {
                try (Connection connection = getConnection()) {
                    return connection.createStatement().execute("SHUTDOWN");
                }
            });
        }
    }

    private static final NameConverters NAMES = new NameConverters() {
        public TableNameConverter getTableNameConverter() { return new UnderscoreTableNameConverter(Case.UPPER); }

        public FieldNameConverter getFieldNameConverter() { return new UnderscoreFieldNameConverter(Case.UPPER); }

        public SequenceNameConverter getSequenceNameConverter() { return new DefaultSequenceNameConverter(); }

        public TriggerNameConverter getTriggerNameConverter() { return new DefaultTriggerNameConverter(); }

        public IndexNameConverter getIndexNameConverter() { return new DefaultIndexNameConverter(); }

        public UniqueNameConverter getUniqueNameConverter() { return new DefaultUniqueNameConverter(); }
    };

    private final EntityManager entityManager;

    public HostActiveObjects(String h2Url) {
        H2DataSource dataSource = new H2DataSource();
        dataSource.setURL(h2Url);
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return false; }

            public NameConverters getNameConverters() { return NAMES; }

            public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
    }

    /** SQLExceptions become unchecked, as ActiveObjects throws them in Jira. */
    private static <T> T unchecked(Sql<T> call) {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void migrate(Class<?>... entities) {
        unchecked(() -> {
            entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
            return null;
        });
    }

    public void dispose() {
        entityManager.getProvider().dispose();
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return unchecked(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return unchecked(() -> entityManager.find(type, criteria, parameters));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return unchecked(() -> entityManager.find(type, query));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        return unchecked(() -> entityManager.create(type));
    }

    public void delete(RawEntity<?>... entities) {
        unchecked(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return unchecked(() -> new Transaction<T>(entityManager) {
            protected T run() {
                return callback.doInTransaction();
            }
        }.execute());
    }
}
