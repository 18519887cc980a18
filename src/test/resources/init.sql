create table if not exists note (id serial primary key, title varchar(100));
delete from note;
