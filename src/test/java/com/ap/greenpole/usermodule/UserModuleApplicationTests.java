/*
 * Boots the whole application against an in-memory H2 database with a mocked mail sender and
 * drives its HTTP endpoints through MockMvc. Requests authenticate with JWTs signed here using the
 * same jwt.secret the decoder checks. Each test runs in a transaction rolled back afterwards, so
 * rows saved through repositories and through requests see each other within a test but never leak
 * into the next. Most calls go through call, acting as an admin with every permission; a few send
 * a ROLE_USER token to check refusals, and mailSent reads the single message the mock received.
 */
package com.ap.greenpole.usermodule;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.ap.greenpole.usermodule.model.RequestApproval;
import com.ap.greenpole.usermodule.model.User;
import com.ap.greenpole.usermodule.repository.RequestApprovalRepository;
import com.ap.greenpole.usermodule.repository.UserRepository;
import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileSystemUtils;

/**
 * The H2 URL replaces the configured datasource. Exports go under target/test-exports, which the
 * export test clears and reads back.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:test", "export.folder=target/test-exports"})
@AutoConfigureMockMvc
@Transactional
class UserModuleApplicationTests {

    static final String ADMIN = "admin@example.com";

    @Autowired
    MockMvc mvc;

    @Autowired
    UserRepository users;

    @Autowired
    RequestApprovalRepository requests;

    // Replaces the real sender, so no mail leaves the test, and each send can be verified or made
    // to throw.
    @MockBean
    JavaMailSender mailSender;

    // The same secret SecurityConfig's decoder uses, so tokens signed here pass validation.
    @Value("${jwt.secret}")
    String secret;

    // Builds an HS256 token whose subject is the email and whose authorities claim lists the given
    // strings. SecurityConfig turns those strings into authorities unchanged. The token carries no
    // expiry claim.
    String token(String email, String... authorities) throws Exception
    {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().subject(email).claim("authorities", List.of(authorities)).build());
        jwt.sign(new MACSigner(secret));
        return "Bearer " + jwt.serialize();
    }

    /** As the admin, who holds every role and permission. */
    ResultActions call(MockHttpServletRequestBuilder request) throws Exception
    {
        // Every permission the tests need, plus ROLE_ADMIN for endpoints guarded by role.
        String admin = token(ADMIN, "ROLE_ADMIN", "PERMISSION_VIEW_REGISTRAR", "PERMISSION_CREATE_REGISTRAR", "PERMISSION_MODIFY_REGISTRAR",
                "PERMISSION_CREATE_USER", "PERMISSION_VIEW_APPROVAL_REQUEST", "PERMISSION_APPROVE_APPROVAL_REQUEST", "PERMISSION_DELETE_APPROVAL_REQUEST");
        return mvc.perform(request.header("Authorization", admin).contentType("application/json"));
    }

    long createRegistrar(String name) throws Exception
    {
        String body = call(post("/registrar").content("{\"name\":\"" + name + "\",\"address\":\"1 Marina\",\"country\":\"Nigeria\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Pulls the id out of the JSON text. The greedy leading .* makes it the digits after the
        // last "id": in the body.
        return Long.parseLong(body.replaceAll(".*\"id\":(\\d+).*", "$1"));
    }

    User user(String email, String firstName)
    {
        User user = new User();
        user.setEmail(email);
        user.setFirstName(firstName);
        // Saved straight through the repository, bypassing the create endpoint and its mail.
        return users.save(user);
    }

    long request(String type, String status)
    {
        RequestApproval request = new RequestApproval();
        request.setModule("USER");
        request.setType(type);
        request.setStatus(status);
        request.setRequesterEmail("requester@example.com");
        // Saved directly in module USER, with the fixed requester email that the rejection test
        // expects as the recipient.
        return requests.save(request).getId();
    }

    SimpleMailMessage mailSent()
    {
        ArgumentCaptor<SimpleMailMessage> mail = ArgumentCaptor.forClass(SimpleMailMessage.class);
        // verify defaults to exactly one call, so this also fails when the mock received no
        // SimpleMailMessage or several.
        verify(mailSender).send(mail.capture());
        return mail.getValue();
    }

    @Test
    void callsNeedATokenAndTheNamedPermissionOrRole() throws Exception
    {
        // No token gives 401. A valid token lacking the needed permission or role gives 403 on
        // registrar, settings and approval endpoints alike.
        mvc.perform(get("/registrar/list")).andExpect(status().isUnauthorized());
        String user = token("user@example.com", "ROLE_USER");
        mvc.perform(get("/registrar/list").header("Authorization", user)).andExpect(status().isForbidden());
        mvc.perform(get("/registrar/system_alert/1").header("Authorization", user)).andExpect(status().isForbidden());
        mvc.perform(get("/request_approval/1").header("Authorization", user)).andExpect(status().isForbidden());
    }

    @Test
    void listMatchesEachFilterIgnoringCaseAndPages() throws Exception
    {
        createRegistrar("Alpha");
        // The second registrar has no country, so the country filter must drop rows whose value is
        // null.
        call(post("/registrar").content("{\"name\":\"Beta\"}"));
        // NIG and alp match Nigeria and Alpha only as case-insensitive substrings.
        call(get("/registrar/list?country=NIG&name=alp")).andExpect(jsonPath("$.data.content[*].name").value("Alpha"));
        // size=1 limits the page to one row, while totalElements still counts both.
        call(get("/registrar/list?size=1")).andExpect(jsonPath("$.data.totalElements").value(2))
                .andExpect(jsonPath("$.data.content.length()").value(1));
    }

    @Test
    void createRefusesASecondRegistrarOfTheSameName() throws Exception
    {
        call(get("/registrar/" + createRegistrar("Alpha"))).andExpect(jsonPath("$.data.name").value("Alpha"));
        // Creating a second registrar with the same name gives 409.
        call(post("/registrar").content("{\"name\":\"Alpha\"}")).andExpect(status().isConflict());
    }

    @Test
    void updateChangesOnlyTheFieldsSent() throws Exception
    {
        // Only name and phone are sent, and address must keep 1 Marina from creation.
        call(patch("/registrar/" + createRegistrar("Alpha")).content("{\"name\":\"Alpha\",\"phone\":\"0800\"}"))
                .andExpect(jsonPath("$.data.phone").value("0800")).andExpect(jsonPath("$.data.address").value("1 Marina"));
    }

    @Test
    void logoUploadKeepsTheFileBytes() throws Exception
    {
        long id = createRegistrar("Alpha");
        call(multipart("/registrar/" + id + "/logo").file(new MockMultipartFile("logo", new byte[] {1, 2, 3})));
        // The bytes 1, 2, 3 come back Base64-encoded as AQID.
        call(get("/registrar/" + id)).andExpect(jsonPath("$.data.logo").value("AQID"));
    }

    @Test
    void deleteRemovesTheRegistrar() throws Exception
    {
        long id = createRegistrar("Alpha");
        call(delete("/registrar/" + id)).andExpect(status().isOk());
        // Deleting an id that is already gone gives 404.
        call(delete("/registrar/" + id)).andExpect(status().isNotFound());
    }

    // Each CSV row names a settings path, a field of that entity and the value to patch.
    @ParameterizedTest
    @CsvSource({"system_alert, emailAlert, true", "policy_settings, maxLoginAttempts, 5", "password_policy, minLength, 10"})
    void settingsAreCreatedEmptyThenPatched(String path, String field, String value) throws Exception
    {
        String url = "/registrar/" + path + "/" + createRegistrar("Alpha");
        String body = "{\"" + field + "\":" + value + "}";
        // The first GET creates the settings row with the field still null.
        call(get(url)).andExpect(jsonPath("$.data." + field).isEmpty());
        // A ROLE_USER token may not patch settings.
        mvc.perform(patch(url).header("Authorization", token("user@example.com", "ROLE_USER"))
                .contentType("application/json").content(body)).andExpect(status().isForbidden());
        call(patch(url).content(body)).andExpect(status().isOk());
        // JSON true compares as a Boolean and numbers as Integer, hence the conversion.
        call(get(url)).andExpect(jsonPath("$.data." + field).value(value.equals("true") ? (Object) true : Integer.valueOf(value)));
    }

    @Test
    void createUserStoresAHashAndMailsThePasswordOrKeepsNoUser() throws Exception
    {
        call(post("/registrar/create_user").content("{\"email\":\"ada@example.com\"}")).andExpect(status().isOk());
        // The mail text ends with ": " and the password. The greedy .*: removes everything before
        // the password, which, being hex, holds no colon.
        String password = mailSent().getText().replaceAll(".*: ", "");
        // The stored password is a BCrypt hash of the mailed one.
        assertTrue(new BCryptPasswordEncoder().matches(password, users.findByEmail("ada@example.com").get().getPassword()));
        // A taken email gives 409, and a blank one fails validation with 400.
        call(post("/registrar/create_user").content("{\"email\":\"ada@example.com\"}")).andExpect(status().isConflict());
        call(post("/registrar/create_user").content("{\"email\":\"\"}")).andExpect(status().isBadRequest());
        // From here every send throws, so creation must answer 500 and keep no user.
        doThrow(new MailSendException("down")).when(mailSender).send(any(SimpleMailMessage.class));
        call(post("/registrar/create_user").content("{\"email\":\"bola@example.com\"}")).andExpect(status().isInternalServerError());
        assertFalse(users.existsByEmail("bola@example.com"));
    }

    @Test
    void bulkUploadCreatesEachRowButTakenEmails() throws Exception
    {
        user(ADMIN, "Admin");
        // A header row and two data rows. The first data row is a new user with a dob; the second
        // has a taken email and an empty dob cell.
        String[][] rows = {{"email", "firstName", "dob"}, {"bola@example.com", "Bola", "02-03-1985"}, {ADMIN, "Other", ""}};
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int i = 0; i < 9; i++) {
            // Fills the 3x3 grid row-major: i / 3 is the row and i % 3 the column. For example, i
            // = 5 writes row 1, column 2, which is 02-03-1985.
            CellUtil.createCell(CellUtil.getRow(i / 3, sheet), i % 3, rows[i / 3][i % 3]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        // The bulk upload answers 201.
        call(multipart("/registrar/create_user/bulk").file(new MockMultipartFile("file", bytes.toByteArray()))).andExpect(status().isCreated());
        // The dob text was read as day-month-year, so it is 2 March 1985.
        assertEquals(LocalDate.of(1985, 3, 2), users.findByEmail("bola@example.com").get().getDob());
        // The existing user keeps its first name because the row with its email was skipped.
        assertEquals("Admin", users.findByEmail(ADMIN).get().getFirstName());
    }

    @Test
    void exportWritesTheFilteredUsersAsCsv() throws Exception
    {
        File exports = new File("target/test-exports");
        // Clears earlier exports so that only this test's two files are listed.
        FileSystemUtils.deleteRecursively(exports);
        user(ADMIN, "Admin");
        // The quote in the first name exercises CSV escaping. The dob is set on the saved entity,
        // which the test transaction still manages.
        user("bola@example.com", "Bo\"la").setDob(LocalDate.of(1985, 3, 2));
        // The unfiltered export answers 204 and writes both users.
        call(post("/registrar/export_users")).andExpect(status().isNoContent());
        // Filters by a first name containing bo and a dob in the 1980s, which leaves only the
        // second user.
        call(post("/registrar/export_users?firstName=bo&dobDateBeforeStr=01-01-1980&dobDateAfterStr=31-12-1989"));
        File[] files = exports.listFiles();
        // The names differ only in their millisecond stamp, so sorting puts the first export
        // first.
        Arrays.sort(files);
        // The header plus two users.
        assertEquals(3, Files.readAllLines(files[0].toPath()).size());
        List<String> lines = Files.readAllLines(files[1].toPath());
        // Columns follow User's property order and leave out the hidden password.
        assertTrue(lines.get(0).startsWith("id,email,firstName") && !lines.get(0).contains("password"));
        // The inner quote is doubled, and the dob is written as dd-MM-yyyy.
        assertTrue(lines.size() == 2 && lines.get(1).contains("\"bola@example.com\",\"Bo\"\"la\"") && lines.get(1).contains("\"02-03-1985\""));
    }

    @Test
    void approvalListsThisModuleNarrowedAndPagedThenGetsAndDeletes() throws Exception
    {
        request("CREATE_USER", "PENDING");
        request("CREATE_USER", "APPROVED");
        long update = request("UPDATE_USER", "PENDING");
        // A fourth request is moved to another module. The change applies without a save because
        // the entity is managed in the test transaction, and every USER listing must leave it out.
        requests.findById(request("CREATE_USER", "PENDING")).get().setModule("SHAREHOLDER");
        // Three USER rows are sorted by id. Offset 2 skips two of them, leaving only the
        // UPDATE_USER row, while total still counts three.
        call(get("/request_approval?offset=2&limit=5")).andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.data[*].id").value((int) update));
        // Of the two CREATE_USER PENDING rows, only one is in module USER.
        call(get("/request_approval?type=CREATE_USER&status=PENDING")).andExpect(jsonPath("$.total").value(1));
        // The search and filter paths narrow by status alone or by type alone.
        call(get("/request_approval/search?status=APPROVED")).andExpect(jsonPath("$.total").value(1));
        call(get("/request_approval/filter?type=UPDATE_USER")).andExpect(jsonPath("$.total").value(1));
        call(get("/request_approval/" + update)).andExpect(jsonPath("$.type").value("UPDATE_USER"));
        call(delete("/request_approval/" + update)).andExpect(status().isOk());
        // After the delete, the id is gone and the GET gives 404.
        call(get("/request_approval/" + update)).andExpect(status().isNotFound());
    }

    @Test
    void approvalDecidesPendingRequestsAndMailsRejections() throws Exception
    {
        long approver = user(ADMIN, "Admin").getId();
        long approve = request("CREATE_USER", "PENDING");
        long reject = request("CREATE_USER", "PENDING");
        // Id 999 does not exist and lands in failed, while the real id succeeds.
        call(post("/request_approval/approval").content("{\"requestIds\":[" + approve + ", 999],\"approve\":true}"))
                .andExpect(jsonPath("$.data.success[0].id").value(approve)).andExpect(jsonPath("$.data.failed[0].id").value(999));
        // approve is omitted, so it defaults to false and this call rejects. The id approved
        // earlier is no longer PENDING, so it fails.
        call(post("/request_approval/approval").content("{\"requestIds\":[" + reject + "," + approve + "],\"reason\":\"No documents\"}"))
                .andExpect(jsonPath("$.data.success[0].id").value(reject)).andExpect(jsonPath("$.data.failed[0].id").value(approve));
        assertEquals("APPROVED", requests.findById(approve).get().getStatus());
        // The recorded approver is the user saved with the token's subject email.
        assertEquals(approver, requests.findById(reject).get().getApproverId());
        // Only the rejection sent mail, exactly once, to the requester.
        assertEquals("requester@example.com", mailSent().getTo()[0]);
    }
}
