/*
 * Runs the example end to end in one Spring Boot context. It saves two depts and three users,
 * prints one page of users, writes the users as an Excel workbook to a file, and reads that file
 * back in as an import. Rows pass through toExcel and toForm, which turn the dept id from Long
 * into text and back. The last line counts the listed users whose note is exactly updated.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.annotation.EnableMapperPlus;
import com.ly.mybatis.mapperservice.service.ExcelFieldSelector;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The library's example: an application on an in-memory H2 database that saves depts and users,
 * prints a page of users with their dept injected, exports them to an .xls file and imports that
 * file back. The file is the first argument, else users.xls in the working folder.
 */
@SpringBootApplication
@EnableMapperPlus
@MapperScan("com.ly.mybatis.mapperservice.example")
public class ExampleApplication {

    /**
     * Pagination for H2 makes page queries run a count as well as a limited select, so getTotal is
     * filled.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    public static void main(String[] args) throws Exception {
        // Closing the context at the end of the block shuts the application down.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            UserService users = context.getBean(UserService.class);
            // Depts are saved first because each form takes its dept's generated id, which insert
            // returns on the saved dept.
            Dept sales = dept("Sales");
            Dept research = dept("Research");
            users.save(form("Ann", 31, sales));
            users.save(form("Bob", 25, sales));
            users.save(form("Cid", 42, research));

            // Asks for page 1, size 10, of the users an empty UserQuery matches.
            Page<UserVo> page = (Page<UserVo>) users.page(new Page<>(1, 10), new UserQuery());
            System.out.println("page 1 of " + page.getTotal() + " users:");
            page.getRecords().forEach(user -> System.out.println("  " + user));

            File file = new File(args.length > 0 ? args[0] : "users.xls");
            // The export writes into this in-memory response, and its bytes then go to the file.
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Collects all dept ids as text, to match UserExcel.deptId, and hands them to the
            // selector for the Dept column.
            List<String> deptIds = MPSUtil.<Dept, Dept>list(Dept.class, new QueryWrapper<Dept>()).get().stream().map(dept -> String.valueOf(dept.getId())).collect(Collectors.toList());
            users.export(response, "users", () -> Collections.singletonList(ExcelFieldSelector.of(UserExcel::getDeptId, null, () -> deptIds)),
                    UserExcel.class, ExampleApplication::toExcel, new UserQuery());
            Files.write(file.toPath(), response.getContentAsByteArray());
            System.out.println("exported to " + file.getAbsolutePath());

            // Reads back the file just written, and each row becomes a UserForm through toForm.
            users.importExcel(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), UserExcel.class, ExampleApplication::toForm);
            List<UserVo> imported = users.list(new UserQuery());
            System.out.println("imported " + file.getName() + ": " + imported.size() + " users, "
                    + imported.stream().filter(user -> "updated".equals(user.getNote())).count() + " of them updated by the import");
        }
    }

    private static Dept dept(String name) {
        Dept dept = new Dept();
        dept.setName(name);
        return MPSUtil.<Dept>insert(dept).get();
    }

    private static UserForm form(String name, int age, Dept dept) {
        UserForm form = new UserForm();
        form.setName(name);
        form.setAge(age);
        form.setDeptId(dept.getId());
        return form;
    }

    public static UserExcel toExcel(UserVo user) {
        UserExcel excel = new UserExcel();
        excel.setName(user.getName());
        excel.setAge(user.getAge());
        // String.valueOf turns a null dept id into the text null.
        excel.setDeptId(String.valueOf(user.getDeptId()));
        return excel;
    }

    public static UserForm toForm(UserExcel excel) {
        UserForm form = new UserForm();
        form.setName(excel.getName());
        form.setAge(excel.getAge());
        // Long.valueOf throws NumberFormatException on a cell that is not a decimal number, such
        // as the text null.
        form.setDeptId(Long.valueOf(excel.getDeptId()));
        return form;
    }
}
