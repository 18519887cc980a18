/*
 * Mapper interface whose methods each carry one SQL statement on the note table. The arguments
 * fill the ? placeholders in order, and the return type asks for an update count, row maps, one
 * row or one value.
 */
package online.pritalia.unabo.extend.mapper.sample;

import java.util.List;
import java.util.Map;

import online.pritalia.unabo.extend.mapper.enums.Delete;
import online.pritalia.unabo.extend.mapper.enums.Insert;
import online.pritalia.unabo.extend.mapper.enums.Select;
import online.pritalia.unabo.extend.mapper.enums.Update;

public interface NoteMapper {

    @Insert("insert into note (title) values (?)")
    int add(String title);

    @Update("update note set title = ? where title = ?")
    int rename(String to, String from);

    @Select("select title from note where title like ? order by title")
    List<Map<String, Object>> find(String pattern);

    @Select("select count(*) as total, max(title) as last from note")
    Map<String, Object> stats();

    /**
     * Gives null when no row matches.
     */
    @Select("select title from note where title = ?")
    String title(String title);

    @Delete("delete from note where title = ?")
    int remove(String title);
}
