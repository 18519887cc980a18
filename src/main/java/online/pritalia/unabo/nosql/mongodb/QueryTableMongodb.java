/*
 * Builds read, stream and admin operations on one MongoDB collection, named by the constructor's
 * table name and schema. Conditions, fields, aliases, sort, limit and entity class build up in a
 * shared ChannelContext until a terminal method runs. Most terminal methods send that context to
 * Assembler.instance() with a pipeline that prepares fields, turns conditions into a filter, and
 * ends in ResultPipeline or StreamPipeline. The requested ResultType decides the result's shape: a
 * list, beans, one object, or maps. isExsites, clear, drop and rename skip the pipeline and call
 * MongoDBTemplate directly.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;
import com.mhdt.toolkit.Collections;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.api.structure.enums.Sorts;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.QueryTable;
import online.pritalia.unabo.template.jpa.JPA;

import org.bson.Document;

public class QueryTableMongodb implements QueryTable {
    /**
     * Settings that persist across calls on this builder, so a second terminal call still sees the
     * fields, aliases, sort and conditions set for the first.
     */
    ChannelContext context;

    public QueryTableMongodb(Manager<MongoDBTemplate> manager, String tableName, String schema) {
        // Only the table name is checked; schema is stored as given, even null.
        Assert.state(!Validate.isNullOrEmpty(tableName), "tableName is null or empty");
        context = new ChannelContext(manager);
        context.setTableName(tableName);
        context.setSchema(schema);
    }


    @Override
    public void stream(int bufferSize, Consumer<List<Document>> consumer) {
        // Checks the consumer and buffer size before storing them, so StreamPipeline always gets a
        // positive size. A size of 0 fails here.
        Assert.notNull(consumer, "Consumer is null ");
        Assert.state(bufferSize > 0, "Buffer size must gt 0 ");
        context.setStreamConsumer(consumer);
        context.setBufferSize(bufferSize);

        // StreamPipeline takes the place of ResultPipeline, so results go to the stored consumer
        // in lists and nothing is returned.
        Assembler.instance().create(QueryType.stream, ResultType.Maps, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new StreamPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public QueryTable addCondition(Condition cond) {
        // A null condition is ignored, unlike in the entity and update builders.
        if (cond == null) {
            return this;
        }
        context.addCondition(cond);
        return this;
    }

    @Override
    public QueryTable addCondition(Consumer<List<Condition>> conds) {
        if (conds == null) {
            return this;
        }
        // Lets the caller edit the context's live condition list in place.
        conds.accept(context.getConditions());
        return this;
    }


    @Override
    public QueryTable alias(Map<String, String> alias) {
        context.setAlias(alias);
        return this;
    }

    @Override
    public QueryTable setFields(String... fields) {
        // Null or empty input leaves the earlier fields and aliases untouched.
        if (fields != null && fields.length > 0) {
            context.setFields(fields);
            for (String field : fields) {
                // Dotted names such as "address.city" are also added to the existing alias map
                // under their own name. getAlias() must therefore already return a mutable map.
                if (field.contains(".")) {
                    context.getAlias().put(field, field);
                }
            }
        }

        return this;
    }

    @Override
    public QueryTable setFields(List<String> fields) {
        // Converts to an array and delegates; a null list throws before the delegate's null check
        // can run.
        return setFields(fields.toArray(new String[0]));
    }

    @Override
    public QueryTable setExceptFields(String... fields) {
        context.setExceptFields(fields);
        return this;
    }

    @Override
    public QueryTable sort(Sorts sorts, String... fields) {
        if (fields == null) {
            return this;
        }
        // Entries add up in the context's sort map across calls. Blank names are skipped, and "id"
        // is stored as Mongo's "_id".
        for (String field : fields) {
            if (Validate.isNullOrEmpty(field)) {
                continue;
            }

            // ASC becomes 1; any other value, including null, becomes -1.
            context.getSort().put(field.equals("id") ? "_id" : field, sorts == Sorts.ASC ? 1 : -1);
        }

        return this;
    }

    @Override
    public <T> List<T> list() {
        // ResultType.List with no entity class set gives the plain list form; list(cls) sets the
        // class first.
        return Assembler.instance().create(QueryType.select, ResultType.List, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public <T> List<T> list(Class<T> cls) {
        // Maps Mongo's "_id" to the name of the class's primary key, as found by JPA.getId, and
        // records the class before delegating to list().
        JPA.PrimaryKey primarykey = JPA.getId(cls);
        context.setAlias(Collections.asMap("_id", primarykey.getName()));
        context.setEntityClass(cls);
        return list();
    }

    @Override
    public <T> List<T> entities(Class<T> cls) {
        JPA.PrimaryKey primarykey = JPA.getId(cls);
        context.setAlias(Collections.asMap("_id", primarykey.getName()));
        context.setEntityClass(cls);
        // Same alias and class setup as list(cls), but asks for ResultType.Beans.
        return Assembler.instance().create(QueryType.select, ResultType.Beans, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public <T> Optional<T> unique() {
        // ResultType.Object with the same field, filter and result steps as list(); the result is
        // wrapped in an Optional.
        return Assembler.instance().create(QueryType.select, ResultType.Object, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public void createView(String viewName) {
        // The view name is stored in the context first, so the createView query type can read it
        // alongside the current filter and fields.
        context.setViewName(viewName);
        Assembler.instance().create(QueryType.createView, ResultType.None, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public <T> Optional<T> unique(Class<T> cls) {
        // Maps Mongo's "_id" to the class's primary key, as list(cls) and entities(cls) do.
        context.setAlias(Collections.asMap("_id", JPA.getId(cls).getName()));
        context.setEntityClass(cls);
        return Assembler.instance().create(QueryType.select, ResultType.Bean, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public Optional<? extends Map<String, Object>> map() {
        // ResultType.Map asks for one record as a map.
        return Assembler.instance().create(QueryType.select, ResultType.Map, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public <T extends Map<String, Object>> List<T> maps() {
        return Assembler.instance().create(QueryType.select, ResultType.Maps, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public <T extends Map<String, Object>> List<T> maps(Map<String, String> alias) {
        // Stores the given alias map, then runs the same query as maps().
        context.setAlias(alias);
        return maps();
    }

    @Override
    public QueryTable limit(Integer... args) {
        // The limit values are stored as given, with no check on their count or sign.
        context.setLimit(args);
        return this;
    }

    @Override
    public int delete() {
        // The filter comes only from conditions, so with no conditions the filter step gets an
        // empty list.
        return Assembler.instance().create(QueryType.delete, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public boolean isExsites() {
        // True only when the table name is among the names the template lists for this schema; the
        // match is an exact, case-sensitive List.contains.
        return context.getManager().getTemplate().getTableNames(context.getSchema()).contains(context.getTableName());
    }

    @Override
    public int clear() {
        // Delegates to the template and returns its count.
        return context.getManager().getTemplate().clear(context.getSchema(), context.getTableName());
    }

    @Override
    public int drop() {
        context.getManager().getTemplate().drop(context.getSchema(), context.getTableName());
        // Returns 1 after the template call whatever that call did; only an exception reports
        // failure.
        return 1;
    }

    @Override
    public int rename(String newName) {
        context.getManager().getTemplate().rename(context.getSchema(), context.getTableName(), newName);
        // Returns 1 in the same way as drop.
        return 1;
    }

    @Override
    public int copyTo(String newTableName) {
        // The target name goes into the context before the pipeline runs, so copyTo copies the
        // documents chosen by the current fields and conditions.
        context.setCopyTo(newTableName);
        return Assembler.instance().create(QueryType.copyTo, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public int count() {
        return Assembler.instance().create(QueryType.count, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                // Like delete, only conditions shape the filter; no field step runs.
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public void dropColumn(String column) {
        Assembler.instance().create(QueryType.dropColumn, ResultType.None, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                // A one-node pipeline that calls the template directly. It uses the column
                // captured from the method argument and returns null, which matches
                // ResultType.None.
                pipeline.addLast(new PipelineNode() {
                    @Override
                    public Object handel(ChannelContext context, Object message) {
                        context.getManager().getTemplate().dropColumn(context.getSchema(), context.getTableName(), column);
                        return null;
                    }
                });
                return pipeline;
            }
        });
    }


}
