/*
 * Streams a find result to the context's stream consumer in batches of getBufferSize documents,
 * and always returns null. The query is built with the shared filter, projection, limit and sort
 * helpers.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class StreamPipeline implements PipelineNode {

  @Override
  public Object handel(ChannelContext context, Object message) {

    MongoCollection<Document> collection = context.getManager().getTemplate()
        .getCollection(context.getSchema(), context.getTableName());
    FindIterable<Document> findIterable = initFilter(context, collection);
    projection(context, findIterable);
    initLimit(context, findIterable);
    initSort(context, findIterable);
    List<Document> documents = new ArrayList<>();
    // The cursor is closed even when the consumer throws.
    try (MongoCursor<Document> cursor = findIterable.iterator()) {
      cursor.forEachRemaining(document -> {
        documents.add(document);
        if (documents.size() == context.getBufferSize()) {
          // Each batch is a copy, so clearing the buffer leaves the consumer's list intact.
          context.getStreamConsumer().accept(new ArrayList<>(documents));
          documents.clear();
        }
      });
    }
    // Flushes the final partial batch after the cursor closes. For example, 5 documents with a
    // buffer size of 2 arrive as 2, 2, then 1. A buffer size of 0 or less never equals the list
    // size, so everything arrives here in one batch.
    if (documents.size() > 0) {
      context.getStreamConsumer().accept(new ArrayList<>(documents));
      documents.clear();
    }
    return null;
  }

}
