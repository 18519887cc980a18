/*
 * A mapper whose annotated SQL runs on call: add returns the update count, all returns every note
 * row.
 */
package example.mapper;

import java.util.List;
import java.util.Map;

import online.pritalia.unabo.extend.mapper.enums.Insert;
import online.pritalia.unabo.extend.mapper.enums.Select;

public interface NoteMapper {

    @Insert("insert into note (title) values (?)")
    int add(String title);

    @Select("select id, title from note order by id")
    List<Map<String, Object>> all();
}
