package example;

import example.mapper.NoteMapper;

import online.pritalia.unabo.extend.mapper.enums.UnaboMapperScan;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * A Spring Boot application using unabo: the instances come from application.yml, the mapper from
 * UnaboMapperScan; at start it adds a note and prints what the mapper answers.
 */
@SpringBootApplication
@UnaboMapperScan
@EnableTransactionManagement
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner printNotes(NoteMapper mapper) {
        return args -> {
            mapper.add("written at start");
            System.out.println("Notes: " + mapper.all());
        };
    }
}
