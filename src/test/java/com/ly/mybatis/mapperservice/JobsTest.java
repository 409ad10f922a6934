/*
 * Runs each library job once through the example application: mapping relation classes to
 * entities, single and batch writes through the interceptors, deletes, import upserts, reads with
 * dtos and injected data, inject joins, the service layer, Excel export and import, and the
 * MPSUtil context helpers. Each test starts from ExampleContext's one dept, and its writes roll
 * back. Application events are recorded so the last test can check a published event.
 */
package com.ly.mybatis.mapperservice;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.example.Dept;
import com.ly.mybatis.mapperservice.example.DeptMapper;
import com.ly.mybatis.mapperservice.example.ExampleApplication;
import com.ly.mybatis.mapperservice.example.User;
import com.ly.mybatis.mapperservice.example.UserExcel;
import com.ly.mybatis.mapperservice.example.UserForm;
import com.ly.mybatis.mapperservice.example.UserQuery;
import com.ly.mybatis.mapperservice.example.UserService;
import com.ly.mybatis.mapperservice.example.UserVo;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.ResolveHolder;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.ExcelFieldSelector;
import com.ly.mybatis.mapperservice.service.RepositoryService;
import com.ly.mybatis.mapperservice.service.core.Select;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * One test for each job the library offers, through the example application.
 */
@RecordApplicationEvents
class JobsTest extends ExampleContext {
    @Resource
    RepositoryService repositoryService;
    @Resource
    UserService userService;
    @Resource
    ApplicationEvents events;

    @Test
    void turnOnMapsEveryMapperAndItsRelationClassesToItsEntity() {
        // isEntity accepts both a class and an instance, as do the other checks below.
        assertThat(MPSUtil.isEntity(User.class) && MPSUtil.isEntity(new Dept())).isTrue();
        assertThat(MPSUtil.isForm(new UserForm()) && MPSUtil.isDto(UserVo.class) && MPSUtil.isConditionForm(UserQuery.class)).isTrue();
        // The entity is not its own form, even though the dto falls back to the entity.
        assertThat(MPSUtil.isForm(User.class)).isFalse();
        // A list of vos is mapped back through User's @Relation to its entity class.
        assertThat(repositoryService.<User>getEntityClass(Collections.singletonList(new UserVo()))).isEqualTo(User.class);
        assertThat(MPSUtil.<User>getEntityClass(UserQuery.class)).isEqualTo(User.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCallersOwnSelectBeanWinsOverTheTemplate() {
        // A mocked Select for Dept answers count with 42, so a count of 42 can only come from this
        // bean.
        Select<DeptMapper, Dept, Dept, Object, Object> own = mock(Select.class);
        when(own.getEntityClass()).thenReturn(Dept.class);
        when(own.count(any(Wrapper.class))).thenReturn(42L);
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(DeptMapper.class, () -> deptMapper);
        context.registerBean(Select.class, () -> own);
        context.refresh();
        // A bare service that gets this small context by reflection, so init() sees only
        // DeptMapper and the mocked Select.
        RepositoryService service = new RepositoryService();
        ReflectionTestUtils.setField(service, "applicationContext", context);
        service.init();

        assertThat(service.count(Dept.class, new QueryWrapper<Dept>())).isEqualTo(42L);
        // The row is really gone, so the delete reached the table through DeptMapper.
        assertThat(service.delete(Dept.class, Collections.singletonList(sales.getId()))).isTrue();
        assertThat(deptMapper.selectById(sales.getId())).isNull();
    }

    @Test
    void saveOneRowWithAnEntityOrAFormThroughTheInterceptors() {
        // The returned note differs from the stored one, which shows the note is changed again
        // after the row is written.
        Result<User> saved = MPSUtil.insert(form("Ann", 30));
        assertThat(saved.get().getNote()).isEqualTo("created from form Ann");
        Long id = saved.get().getId();
        assertThat(userMapper.selectById(id).getNote()).isEqualTo("created");

        // The id is passed as text for a Long key.
        assertThat(MPSUtil.<User>update(String.valueOf(id), form("Ann", 31)).get().getNote()).isEqualTo("updated and saved");
        assertThat(userMapper.selectById(id)).extracting(User::getAge, User::getNote).containsExactly(31, "updated");

        User older = new User();
        older.setAge(40);
        // Only the age is set on the entity, so every row the wrapper matches gets age 40 and
        // keeps its name.
        assertThat(MPSUtil.update(older, new QueryWrapper<User>().eq("name", "Ann")).isSuccess()).isTrue();
        User bob = new User();
        bob.setName("Bob");
        bob.setDeptId(sales.getId());
        // The first call has no id and inserts Bob. Bob then holds an id, so the second call
        // updates the same row to age 20.
        assertThat(MPSUtil.insertOrUpdate(bob).isSuccess()).isTrue();
        bob.setAge(20);
        assertThat(MPSUtil.insertOrUpdate(bob).isSuccess()).isTrue();
        assertThat(userMapper.selectList(null)).extracting(User::getName, User::getAge)
                .containsExactlyInAnyOrder(tuple("Ann", 40), tuple("Bob", 20));

        // A keyless update fails through the result rather than an exception, and carries the
        // library's message.
        Result<User> failed = MPSUtil.update(new User());
        assertThat(failed.isSuccess()).isFalse();
        assertThat(failed.getMessage()).isEqualTo("更新主键缺失");
    }

    @Test
    void deleteByIdsWrapperOrHolderHandsTheLoadedRowsToTheInterceptors() {
        User ann = user("Ann", 30);
        user("Bob", 40);
        user("Cid", 50);
        assertThat(MPSUtil.delete(User.class, Collections.singletonList(ann.getId()))).isTrue();
        assertThat(MPSUtil.delete(UserVo.class, new QueryWrapper<User>().eq("name", "Bob"))).isTrue();
        assertThat(MPSUtil.delete(new ResolveHolder<Wrapper<User>>(new QueryWrapper<User>().eq("name", "Cid")) {
        })).isTrue();

        assertThat(userMapper.selectCount(null)).isZero();
        assertThat(userInterceptor.deleted).containsExactly("before Ann", "post Ann", "before Bob", "post Bob", "before Cid", "post Cid");
    }

    @Test
    void batchWritesReportEachRowAndDropRowsRepeatingAKey() {
        // The third form repeats Ann's key values and is left out; the first one wins, so ages 30
        // and 40 are stored.
        BatchResult<User> inserted = MPSUtil.insertBatch(Arrays.asList(form("Ann", 30), form("Bob", 40), form("Ann", 99)));
        assertThat(inserted.success()).extracting(User::getName, User::getNote).containsExactly(tuple("Ann", "created from form Ann"), tuple("Bob", "created from form Bob"));
        assertThat(userMapper.selectList(null)).extracting(User::getAge).containsExactlyInAnyOrder(30, 40);

        List<User> users = inserted.success();
        users.forEach(user -> user.setAge(user.getAge() + 1));
        User ghost = new User();
        ghost.setName("Ghost");
        // ghost was never stored and has no id, so it is the only failure, while the two users
        // loaded from the insert succeed.
        BatchResult<User> updated = MPSUtil.updateBatch(Arrays.asList(users.get(0), users.get(1), ghost));
        assertThat(updated.success()).containsExactlyElementsOf(users);
        assertThat(updated.fail()).containsExactly(ghost);
        assertThat(userMapper.selectList(null)).extracting(User::getAge).containsExactlyInAnyOrder(31, 41);
        // A note this long makes the write fail, so the row is reported as failed and the result
        // carries a message.
        users.get(0).setNote(StrUtil.repeat('x', 129));
        BatchResult<User> tooLong = MPSUtil.updateBatch(Collections.singletonList(users.get(0)));
        assertThat(tooLong.fail()).containsExactly(users.get(0));
        assertThat(tooLong.getMessage()).isNotNull();

        assertThat(MPSUtil.deleteBatch(users).success()).hasSize(2);
        assertThat(userMapper.selectCount(null)).isZero();
    }

    @Test
    void importUpsertSortsRowsIntoInsertedUpdatedAndUnchanged() {
        User ann = user("Ann", 30);
        User bob = user("Bob", 40);
        // copy leaves out the id, so these rows can only be matched to stored rows by their other
        // properties.
        User sameAnn = copy(ann);
        User olderBob = copy(bob);
        olderBob.setAge(41);
        User cid = copy(ann);
        cid.setName("Cid");

        // With 0 as the second argument, every row is reported as failed and the table still holds
        // two rows.
        ImportBatchResult<User> none = MPSUtil.insertOrUpdateBatch(Arrays.asList(sameAnn, olderBob, cid), 0);
        assertThat(none.getFail()).containsExactly(sameAnn, olderBob, cid);
        assertThat(userMapper.selectCount(null)).isEqualTo(2);

        // sameAnn equals its stored row but still counts as updated, because the update list
        // includes unchanged rows. cid is new and is inserted.
        ImportBatchResult<User> result = MPSUtil.insertOrUpdateBatch(Arrays.asList(sameAnn, olderBob, cid));
        assertThat(result.getInsert()).containsExactly(cid);
        assertThat(result.getUpdate()).containsExactlyInAnyOrder(sameAnn, olderBob);
        assertThat(result.getFailCount()).isZero();
        assertThat(userMapper.selectList(null)).extracting(User::getName, User::getAge)
                .containsExactlyInAnyOrder(tuple("Ann", 30), tuple("Bob", 41), tuple("Cid", 30));
    }

    @Test
    void readsReturnDtosNarrowedByTheConditionFormAndTheInterceptors() {
        User ann = user("Ann", 30);
        User bob = user("Bob", 40);
        User cid = user("Cid", 50);
        UserQuery query = new UserQuery();
        query.setIds(Arrays.asList(ann.getId(), cid.getId()));
        query.setMinAge(30);
        query.setMaxAge(45);
        // The ids keep Ann and Cid, and the age range 30 to 45 then drops Cid at 50.
        assertThat(MPSUtil.<UserVo, UserQuery>list(query).get()).extracting(UserVo::getName).containsExactly("Ann");
        query.setIds(null);
        // Without ids, Ann at 30 and Bob at 40 fall in the range.
        assertThat(MPSUtil.count(query)).isEqualTo(2);

        // deptName is filled by injection from the Sales dept.
        assertThat(MPSUtil.<UserVo>detail(User.class, bob.getId()).get()).extracting(UserVo::getName, UserVo::getDeptName).containsExactly("Bob", "Sales");
        assertThat(MPSUtil.<UserVo>list(User.class, Arrays.asList(ann.getId(), bob.getId())).get()).extracting(UserVo::getName).containsExactly("Ann", "Bob");
        // The anonymous subclass keeps Wrapper<User> readable at run time, which is how the entity
        // class is found.
        ResolveHolder<Wrapper<User>> older = new ResolveHolder<Wrapper<User>>(new QueryWrapper<User>().ge("age", 40)) {
        };
        assertThat(MPSUtil.<User, UserVo>list(older).get()).extracting(UserVo::getName).containsExactly("Bob", "Cid");
        assertThat(MPSUtil.count(older)).isEqualTo(2);

        // Page 2 of size 2 over three users holds only the third, while the total still counts all
        // three.
        IPage<UserVo> page = MPSUtil.<UserVo, UserQuery>page(new Page<>(2, 2), new UserQuery()).get();
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(page.getRecords()).extracting(UserVo::getName).containsExactly("Cid");
    }

    @Test
    void injectFillsRelatedDataUnlessSwitchedOffByExcludesOrTheFormField() {
        user("Ann", 30);
        UserQuery query = new UserQuery();
        // Injection is on by default.
        assertThat(MPSUtil.<UserVo, UserQuery>list(query).get().get(0).getDeptName()).isEqualTo("Sales");
        // Naming the method in the fourth argument turns that inject off.
        assertThat(MPSUtil.<UserVo, UserQuery>list(query, true, null, Collections.singletonList("injectDept")).get().get(0).getDeptName()).isNull();
        // The condition form's injectDept field switches that inject off.
        query.setInjectDept(false);
        assertThat(MPSUtil.<UserVo, UserQuery>list(query).get().get(0).getDeptName()).isNull();
        // Naming the method in the third argument turns it back on, despite the form field.
        assertThat(MPSUtil.<UserVo, UserQuery>list(query, true, Collections.singletonList("injectDept"), null).get().get(0).getDeptName()).isEqualTo("Sales");
        // false as the second argument turns off all injection.
        assertThat(MPSUtil.<UserVo, UserQuery>list(new UserQuery(), false, null, null).get().get(0).getDeptName()).isNull();
    }

    @Test
    void injectJoinFetchesEachLevelThroughTheLibraryAndSetsItOnTheSource() {
        user("Ann", 30);
        user("Bob", 40);
        // Read without injection, so deptName plays no part in the joins below.
        List<UserVo> users = MPSUtil.<UserVo, UserQuery>list(new UserQuery(), false, null, null).get();
        Map<String, List<String>> colleagues = new ConcurrentHashMap<>();
        // Each user's deptId is joined to Dept.id, and each dept is joined back to the users whose
        // deptId matches. Those users' names are collected and set once per source user, so with
        // both users in Sales each sees both names.
        InjectJoin.create(UserVo.class, Dept.class)
                .map(UserVo::getDeptId)
                .on()
                .mapColumn(Dept::getId)
                .subJoin(UserVo.class)
                .map(Dept::getId)
                .on()
                .mapColumn(UserVo::getDeptId)
                .set()
                .map(UserVo::getName)
                .collect(Collectors.<String>toList())
                .set((UserVo user, List<String> names) -> colleagues.put(user.getName(), names))
                .build()
                .process(users);
        assertThat(colleagues).containsOnlyKeys("Ann", "Bob");
        assertThat(colleagues.get("Ann")).containsExactlyInAnyOrder("Ann", "Bob");

        colleagues.clear();
        // The sub-join here matches a dept's name against user names, and a join level follows it.
        // Both source users still receive an entry.
        InjectJoin.create(UserVo.class, Dept.class)
                .map(UserVo::getDeptId)
                .on()
                .mapColumn(Dept::getId)
                .subJoin(UserVo.class)
                .map(Dept::getName)
                .on()
                .mapColumn(UserVo::getName)
                .join(UserVo.class)
                .map(Dept::getId)
                .on()
                .mapColumn(UserVo::getDeptId)
                .set()
                .map(UserVo::getName)
                .collect(Collectors.<String>toList())
                .set((UserVo user, List<String> names) -> colleagues.put(user.getName(), names))
                .build()
                .process(users);
        assertThat(colleagues).containsOnlyKeys("Ann", "Bob");
    }

    @Test
    void serviceCrudReturnsValuesAndThrowsAFailedResult() {
        // The service returns values directly rather than a Result.
        User ann = userService.save(form("Ann", 30));
        String id = String.valueOf(ann.getId());
        userService.update(id, form("Ann", 31));
        assertThat(userService.detail(id).getAge()).isEqualTo(31);
        UserQuery query = new UserQuery();
        query.setName("Ann");
        assertThat(userService.detail(query).getDeptName()).isEqualTo("Sales");
        assertThat(userService.list(new UserQuery())).hasSize(1);
        assertThat(userService.page(new Page<>(1, 10), new UserQuery()).getTotal()).isEqualTo(1);

        assertThat(userService.delete(Collections.singletonList(id))).isTrue();
        assertThat(userMapper.selectCount(null)).isZero();
        // After the delete, detail throws with the library's not-found message instead of
        // returning nothing.
        assertThatThrownBy(() -> userService.detail(id)).hasMessageContaining("数据库不存在该数据");
    }

    @Test
    void exportWritesAnXlsWithAHiddenDigestSheetAndDropDowns() throws Exception {
        user("Ann", 30);
        // The export reads back as an .xls workbook whose data sheet takes the given name, with
        // the header in row 0.
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(export(false)));
        assertThat(workbook).isInstanceOf(HSSFWorkbook.class);
        Sheet sheet = workbook.getSheet("users");
        assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("Ann");
        assertThat(workbook.isSheetHidden(workbook.getSheetIndex("digest"))).isTrue();
        // The hidden digest sheet holds the MD5 of the sheet name; the import below refuses a file
        // that lacks it.
        assertThat(workbook.getSheet("digest").getRow(0).getCell(0).getStringCellValue()).isEqualTo(DigestUtil.md5Hex("users"));
        DataValidation dropDown = sheet.getDataValidations().get(0);
        // The deptId selector puts a drop-down on column 2, and its values are listed on the sheet
        // hidden2.
        assertThat(dropDown.getRegions().getCellRangeAddress(0).getFirstColumn()).isEqualTo(2);
        assertThat(workbook.getSheet("hidden2").getRow(1).getCell(0).getStringCellValue()).isEqualTo(String.valueOf(sales.getId()));

        Workbook template = WorkbookFactory.create(new ByteArrayInputStream(export(true)));
        // The template holds only the header row.
        assertThat(template.getSheet("users").getLastRowNum()).isZero();
    }

    @Test
    void importUpsertsAnExportedFileAndRefusesOneWithoutItsDigest() throws Exception {
        user("Ann", 30);
        HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(export(false)));
        Sheet sheet = workbook.getSheet("users");
        // Raises Ann's age in column 1 and adds Bob as row 2. The import then updates Ann and
        // inserts Bob, and each path leaves its own note.
        sheet.getRow(1).getCell(1).setCellValue(31);
        Row bob = sheet.createRow(2);
        bob.createCell(0).setCellValue("Bob");
        bob.createCell(1).setCellValue(40);
        bob.createCell(2).setCellValue(String.valueOf(sales.getId()));
        userService.importExcel(new ByteArrayInputStream(bytes(workbook)), UserExcel.class, ExampleApplication::toForm);
        assertThat(userMapper.selectList(null)).extracting(User::getName, User::getAge, User::getNote)
                .containsExactlyInAnyOrder(tuple("Ann", 31, "updated"), tuple("Bob", 40, "created"));

        // Without the digest sheet, the import is refused with the library's message.
        workbook.removeSheetAt(workbook.getSheetIndex("digest"));
        assertThatThrownBy(() -> userService.importExcel(new ByteArrayInputStream(bytes(workbook)), UserExcel.class, ExampleApplication::toForm))
                .hasMessage("请下载模板再编辑上传");
    }

    @Test
    void mpsUtilForwardsToTheApplicationContext() {
        assertThat(MPSUtil.getBean(UserService.class)).isSameAs(userService);
        assertThat(MPSUtil.getBeansOfType(RepositoryService.class)).containsValue(repositoryService);
        assertThat(MPSUtil.getEnvironment().getProperty("spring.datasource.username")).isEqualTo("sa");
        MPSUtil.publishEvent("hello");
        assertThat(events.stream(String.class)).containsExactly("hello");
    }

    /**
     * Writes either the empty template or the users matched by an empty query, with a deptId
     * drop-down offering the Sales dept's id, and returns the response body.
     */
    private byte[] export(boolean template) {
        MockHttpServletResponse response = new MockHttpServletResponse();
        List<ExcelFieldSelector> selectors = Collections.singletonList(
                ExcelFieldSelector.of(UserExcel::getDeptId, "0", () -> Collections.singletonList(String.valueOf(sales.getId()))));
        if (template) {
            userService.exportTemplate(response, "users", () -> selectors, UserExcel.class);
        } else {
            userService.export(response, "users", () -> selectors, UserExcel.class, ExampleApplication::toExcel, new UserQuery());
        }
        return response.getContentAsByteArray();
    }

    private static byte[] bytes(Workbook workbook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    /**
     * Copies only name, age and dept, so the copy has no id and must be matched to its stored row
     * by those values.
     */
    private static User copy(User user) {
        User copy = new User();
        copy.setName(user.getName());
        copy.setAge(user.getAge());
        copy.setDeptId(user.getDeptId());
        return copy;
    }
}
