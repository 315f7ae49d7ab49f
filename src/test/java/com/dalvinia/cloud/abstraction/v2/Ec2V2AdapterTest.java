package com.dalvinia.cloud.abstraction.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aws.standin.AwsStandIn;

import com.dalvinia.cloud.abstraction.Ec2Operations.AmiInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.DryRunResult;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance.InstanceState;
import com.dalvinia.cloud.abstraction.Ec2Operations.ElasticIpInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.ImageFilter;
import com.dalvinia.cloud.abstraction.Ec2Operations.IngressRule;
import com.dalvinia.cloud.abstraction.Ec2Operations.InstanceFilter;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesResult;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesSpec;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupFilter;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupSpec;
import com.dalvinia.cloud.abstraction.Ec2Operations.SubnetInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.VpcInfo;
import com.dalvinia.cloud.abstraction.exceptions.AwsServiceException;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Ec2V2AdapterTest {

    private static Ec2V2Adapter ec2;
    private static String publicImageId;

    @BeforeAll
    static void startStandIn() throws Exception {
        AwsStandIn.startInProcess();
        ec2 = new Ec2V2Adapter("test-key", "test-secret", "us-east-1");
        ImageFilter amazon = new ImageFilter();
        amazon.setOwners(List.of("amazon"));
        publicImageId = ec2.describeImages(amazon).get(0).getImageId();
    }

    private static RunInstancesSpec spec(String imageId, int count, Map<String, String> tags) {
        RunInstancesSpec spec = new RunInstancesSpec();
        spec.setImageId(imageId);
        spec.setInstanceType("t3.micro");
        spec.setMinCount(1);
        spec.setMaxCount(count);
        spec.setTags(tags);
        return spec;
    }

    private static List<String> launch(int count, Map<String, String> tags) {
        return ec2.runInstances(spec(publicImageId, count, tags)).getInstances().stream()
            .map(Ec2Instance::getInstanceId).toList();
    }

    private static Ec2Instance describe(String instanceId) {
        InstanceFilter filter = new InstanceFilter();
        filter.setInstanceIds(List.of(instanceId));
        return ec2.describeInstances(filter).get(0);
    }

    /** The AWS error code of the SDK exception an adapter wrapped. */
    private static String errorCode(RuntimeException wrapped) {
        return new AwsV2ExceptionNormalizer().getErrorCode((Exception) wrapped.getCause());
    }

    private static String unique() {
        return UUID.randomUUID().toString();
    }

    @Test
    void describeInstancesFiltersByIdsStatesAndTags() {
        String team = unique();
        List<String> ids = launch(2, Map.of("team", team));
        ec2.stopInstances(List.of(ids.get(1)));

        InstanceFilter byTag = new InstanceFilter();
        byTag.setTags(Map.of("team", List.of(team)));
        assertEquals(2, ec2.describeInstances(byTag).size());

        byTag.setStates(List.of(InstanceState.RUNNING));
        List<Ec2Instance> running = ec2.describeInstances(byTag);
        assertEquals(List.of(ids.get(0)), running.stream().map(Ec2Instance::getInstanceId).toList());

        Ec2Instance stopped = describe(ids.get(1));
        assertEquals(InstanceState.STOPPED, stopped.getState());
        assertEquals(team, stopped.getTags().get("team"));
    }

    @Test
    void startStopRebootAndTerminate() {
        String id = launch(1, null).get(0);
        ec2.stopInstances(List.of(id));
        assertEquals(InstanceState.STOPPED, describe(id).getState());
        ec2.startInstances(List.of(id));
        ec2.rebootInstances(List.of(id));
        assertEquals(InstanceState.RUNNING, describe(id).getState());
        ec2.terminateInstances(List.of(id));
        assertEquals(InstanceState.TERMINATED, describe(id).getState());
        assertEquals("IncorrectInstanceState",
            errorCode(assertThrows(RuntimeException.class, () -> ec2.startInstances(List.of(id)))));
    }

    @Test
    void runInstancesTagsThemAndValidateRunInstancesDryRuns() {
        RunInstancesSpec spec = spec(publicImageId, 1, Map.of("Name", "web"));
        spec.setClientToken(unique());
        RunInstancesResult result = ec2.runInstances(spec);
        assertTrue(result.getReservationId().startsWith("r-"));
        Ec2Instance launched = result.getInstances().get(0);
        assertEquals(InstanceState.RUNNING, launched.getState());
        assertEquals(spec.getClientToken(), launched.getClientToken());
        assertTrue(launched.getPrivateIpAddress().startsWith("172.31."));
        assertNotNull(launched.getLaunchTime());
        assertEquals("web", describe(launched.getInstanceId()).getTags().get("Name"));

        assertTrue(ec2.validateRunInstances(spec).isSuccess());
        DryRunResult failed = ec2.validateRunInstances(spec("ami-00000000000000000", 1, null));
        assertFalse(failed.isSuccess());
        assertEquals("InvalidAMIID.NotFound", failed.getErrorCode());
        RunInstancesSpec unknownGroup = spec(publicImageId, 1, null);
        unknownGroup.setSecurityGroupIds(List.of("sg-00000000000000000"));
        assertEquals("InvalidGroup.NotFound", ec2.validateRunInstances(unknownGroup).getErrorCode());
    }

    @Test
    void runInstancesWhoseTagsAreRefusedLeavesNoneRunning() {
        RunInstancesSpec spec = spec(publicImageId, 2, Map.of("aws:reserved", "x"));
        spec.setClientToken(unique());
        assertThrows(RuntimeException.class, () -> ec2.runInstances(spec));

        List<Ec2Instance> launched = ec2.describeInstances(new InstanceFilter()).stream()
            .filter(i -> spec.getClientToken().equals(i.getClientToken())).toList();
        assertEquals(2, launched.size());
        assertTrue(launched.stream().allMatch(i -> i.getState() == InstanceState.TERMINATED));
    }

    @Test
    void createTagsOnAnyResource() {
        SecurityGroupSpec group = new SecurityGroupSpec();
        group.setGroupName("tagged-" + unique());
        group.setDescription("tagged group");
        String groupId = ec2.createSecurityGroup(group);
        ec2.createTags(List.of(groupId), Map.of("owner", "ops"));

        SecurityGroupFilter filter = new SecurityGroupFilter();
        filter.setGroupIds(List.of(groupId));
        assertEquals("ops", ec2.describeSecurityGroups(filter).get(0).getTags().get("owner"));
    }

    @Test
    void createDescribeAndDeleteImages() {
        String instanceId = launch(1, null).get(0);
        String name = "backup-" + unique();
        String imageId = ec2.createImage(instanceId, name);
        ec2.createTags(List.of(imageId), Map.of("backup", name));

        ImageFilter byTag = new ImageFilter();
        byTag.setOwners(List.of("self"));
        byTag.setTags(Map.of("backup", name));
        List<AmiInfo> found = ec2.describeImages(byTag);
        assertEquals(List.of(imageId), found.stream().map(AmiInfo::getImageId).toList());
        assertEquals(name, found.get(0).getName());
        assertNotNull(found.get(0).getCreationDate());
        assertFalse(found.get(0).isPublic());
        ImageFilter amazon = new ImageFilter();
        amazon.setImageIds(List.of(publicImageId));
        assertTrue(ec2.describeImages(amazon).get(0).isPublic());

        ImageFilter byId = new ImageFilter();
        byId.setImageIds(List.of(imageId));
        assertEquals(1, ec2.describeImages(byId).size());

        ec2.deleteImage(imageId);
        assertTrue(ec2.describeImages(byTag).isEmpty());
    }

    @Test
    void securityGroupLifecycleAndIngressRules() {
        String vpcId = ec2.describeVpcs().get(0).getVpcId();
        SecurityGroupSpec spec = new SecurityGroupSpec();
        spec.setGroupName("web-" + unique());
        spec.setDescription("web servers");
        spec.setVpcId(vpcId);
        spec.setTags(Map.of("tier", "web"));
        String groupId = ec2.createSecurityGroup(spec);
        assertEquals("InvalidGroup.Duplicate",
            errorCode(assertThrows(RuntimeException.class, () -> ec2.createSecurityGroup(spec))));

        SecurityGroupFilter byName = new SecurityGroupFilter();
        byName.setGroupNames(List.of(spec.getGroupName()));
        byName.setVpcId(vpcId);
        SecurityGroupInfo info = ec2.describeSecurityGroups(byName).get(0);
        assertEquals(groupId, info.getGroupId());
        assertEquals(vpcId, info.getVpcId());
        assertEquals("web", info.getTags().get("tier"));

        IngressRule ssh = new IngressRule();
        ssh.setProtocol("tcp");
        ssh.setFromPort(22);
        ssh.setToPort(22);
        ssh.setSourceIp("10.0.0.0/8");
        ec2.authorizeIngress(groupId, ssh);
        RuntimeException duplicate = assertThrows(RuntimeException.class, () -> ec2.authorizeIngress(groupId, ssh));
        assertEquals("InvalidPermission.Duplicate", errorCode(duplicate));
        ec2.revokeIngress(groupId, ssh);
        RuntimeException missing = assertThrows(RuntimeException.class, () -> ec2.revokeIngress(groupId, ssh));
        assertEquals("InvalidPermission.NotFound", errorCode(missing));

        ec2.deleteSecurityGroup(groupId);
        SecurityGroupFilter byId = new SecurityGroupFilter();
        byId.setGroupIds(List.of(groupId));
        assertThrows(ResourceNotFoundException.class, () -> ec2.describeSecurityGroups(byId));
    }

    @Test
    void keyPairs() {
        String name = "deploy-" + unique();
        String privateKey = ec2.createKeyPair(name);
        assertTrue(privateKey.startsWith("-----BEGIN PRIVATE KEY-----"));
        assertTrue(ec2.describeKeyPairs().stream()
            .anyMatch(k -> k.getKeyName().equals(name) && k.getKeyFingerprint() != null));
        ec2.deleteKeyPair(name);
        assertTrue(ec2.describeKeyPairs().stream().noneMatch(k -> k.getKeyName().equals(name)));
    }

    @Test
    void associateElasticIp() {
        ElasticIpInfo free = ec2.describeAddresses().stream()
            .filter(a -> a.getInstanceId() == null).findFirst().orElseThrow();
        List<String> ids = launch(2, null);
        ec2.associateAddress(ids.get(0), free.getAllocationId());

        ElasticIpInfo associated = ec2.describeAddresses().stream()
            .filter(a -> a.getAllocationId().equals(free.getAllocationId())).findFirst().orElseThrow();
        assertEquals(ids.get(0), associated.getInstanceId());
        assertNotNull(associated.getAssociationId());
        assertEquals(free.getPublicIp(), describe(ids.get(0)).getPublicIpAddress());

        assertEquals("Resource.AlreadyAssociated", assertThrows(AwsServiceException.class,
            () -> ec2.associateAddress(ids.get(1), free.getAllocationId())).getErrorCode());
        assertThrows(ResourceNotFoundException.class,
            () -> ec2.associateAddress(ids.get(1), "eipalloc-00000000000000000"));
    }

    @Test
    void describeVpcsAndSubnets() {
        List<VpcInfo> vpcs = ec2.describeVpcs();
        assertEquals(1, vpcs.size());
        assertTrue(vpcs.get(0).isDefault());
        List<SubnetInfo> subnets = ec2.describeSubnets(vpcs.get(0).getVpcId());
        assertEquals(1, subnets.size());
        assertEquals(vpcs.get(0).getVpcId(), subnets.get(0).getVpcId());
        assertTrue(subnets.get(0).isDefaultForAz());
        assertTrue(ec2.describeSubnets("vpc-00000000000000000").isEmpty());
    }

    @Test
    void notFoundErrorsAreNormalized() {
        ResourceNotFoundException e = assertThrows(ResourceNotFoundException.class,
            () -> ec2.runInstances(spec("ami-00000000000000000", 1, null)));
        assertEquals("AMI", e.getResourceType());
        assertEquals("InvalidAMIID.NotFound", e.getErrorCode());
        assertNotNull(e.getRequestId());
    }

    @Test
    void argumentChecks() {
        assertThrows(IllegalArgumentException.class, () -> ec2.startInstances(List.of()));
        assertThrows(IllegalArgumentException.class, () -> ec2.terminateInstances(null));
        assertThrows(IllegalArgumentException.class, () -> ec2.createImage("i-0", ""));
        assertThrows(IllegalArgumentException.class, () -> ec2.deleteImage(null));
        assertThrows(IllegalArgumentException.class, () -> ec2.createSecurityGroup(new SecurityGroupSpec()));
        assertThrows(IllegalArgumentException.class, () -> ec2.authorizeIngress("sg-0", null));
    }
}
